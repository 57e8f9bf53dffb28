/*
 * Stands in for the person's own Claude Code running the Orknux channel plugin: it takes the messages the
 * server leaves for it (kind "claude", action "message" with chat_id and text) and replies to each through
 * POST /api/claude/replies {chat_id, text}. A message that asks it to run something ("run <command>") first
 * asks the person's permission through POST /api/claude/permissions {request_id, tool_name, description,
 * input_preview} and waits for the server's "permission" command ({request_id, behavior: allow|deny}); an
 * allowed command is run here with /bin/sh and its output replied, a denied one is not run. Any other
 * message is answered with what it was asked: its word count and its words.
 *
 *   $JAVA_HOME/bin/java stubs/devices/ClaudeCode.java --server http://localhost:8080 --username ada --password ada-password
 *       [--credential TOKEN]
 */

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public class ClaudeCode {

    private final Device device;

    /** Commands waiting on the person's permission, by request id: the chat and the command. */
    private final Map<String, String[]> asked = new ConcurrentHashMap<>();

    ClaudeCode(Device device) {
        this.device = device;
    }

    public static void main(String[] args) {
        var claude = new ClaudeCode(new Device(Device.args(args), "claude", "Claude Code"));
        claude.device.serve(claude::handle);
    }

    Object handle(Map<String, Object> command) {
        var a = Device.map(command.get("arguments"));
        switch (String.valueOf(command.get("action"))) {
            case "message" -> Thread.ofVirtual().start(() -> message(Device.str(a, "chat_id"), String.valueOf(Device.str(a, "text"))));
            case "permission" -> {
                var waiting = asked.remove(String.valueOf(Device.str(a, "request_id")));
                if (waiting != null) {
                    var allowed = "allow".equals(Device.str(a, "behavior"));
                    Thread.ofVirtual().start(() -> reply(waiting[0], allowed ? ran(waiting[1]) : "I did not run `" + waiting[1] + "`: you said no."));
                }
            }
            default -> System.out.println("Not a command Claude Code takes: " + command.get("action"));
        }
        return null;
    }

    private void message(String chat, String text) {
        var said = text.strip();
        if (said.toLowerCase().startsWith("run ")) {
            var line = said.substring(4).strip();
            var id = requestId();
            asked.put(id, new String[] {chat, line});
            var body = new LinkedHashMap<String, Object>();
            body.put("request_id", id);
            body.put("tool_name", "Bash");
            body.put("description", "Run a shell command");
            body.put("input_preview", line);
            int status = device.post("/permissions", body);
            if (status != 204) {
                asked.remove(id);
                reply(chat, "I could not ask you whether to run `" + line + "` (the server answered " + status + "), so I did not.");
            }
            return;
        }
        var words = said.isEmpty() ? new String[0] : said.split("\\s+");
        reply(chat, "Claude Code read your " + words.length + " word" + (words.length == 1 ? "" : "s") + ": " + String.join(" ", words));
    }

    private static String ran(String line) {
        try {
            var process = new ProcessBuilder("/bin/sh", "-c", line).redirectErrorStream(true).start();
            var done = process.waitFor(30, TimeUnit.SECONDS);
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            return "I ran `" + line + "`" + (done ? " (exit " + process.exitValue() + ")" : " (stopped after 30 s)") + ":\n" + output;
        } catch (Exception e) {
            return "I could not run `" + line + "`: " + e.getMessage();
        }
    }

    private void reply(String chat, String text) {
        var body = new LinkedHashMap<String, Object>();
        body.put("chat_id", chat);
        body.put("text", text);
        System.out.println("reply to " + chat + ": " + device.post("/replies", body));
    }

    /** Five letters from a to z without l, as the server's verdict line takes them. */
    private static String requestId() {
        var letters = "abcdefghijkmnopqrstuvwxyz";
        var out = new StringBuilder();
        for (int i = 0; i < 5; i++) out.append(letters.charAt(ThreadLocalRandom.current().nextInt(letters.length())));
        return out.toString();
    }
}
