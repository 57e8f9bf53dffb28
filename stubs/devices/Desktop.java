/*
 * Stands in for Orknux for Linux or Windows on one of the person's computers: a desktop of its own that
 * keeps windows - each program started is a window with a text area (e1), a Save button (e2) and what it
 * shows - and answers the desktop_* commands an agent sends through the server (kind "desktop"): windows,
 * open, focus, snapshot, click, type, press (Ctrl+S saves), scroll, screenshot (a PNG drawn from the
 * window) and close. --instance names the computer (several may run at once under different names);
 * --client is the system it says it runs (Linux or Windows, as the real clients send it; Linux by default).
 *
 *   $JAVA_HOME/bin/java stubs/devices/Desktop.java --server http://localhost:8080 --username ada --password ada-password
 *       [--instance work-laptop] [--client Linux|Windows] [--credential TOKEN]
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class Desktop {

    static final class Window {
        final long id;
        final String program;
        String title;
        String text = "";
        boolean saved = true;
        boolean minimised = false;
        long scrolled = 0;

        Window(long id, String program) {
            this.id = id;
            this.program = program;
            this.title = program;
        }
    }

    private final Device device;
    private final Map<Long, Window> windows = new TreeMap<>();
    private long nextWindow = 1;
    private Long focused;

    Desktop(Device device) {
        this.device = device;
    }

    public static void main(String[] args) {
        var given = Device.args(args);
        var desktop = new Desktop(new Device(given, "desktop", "Linux"));
        desktop.device.serve(desktop::handle);
    }

    Object handle(Map<String, Object> command) {
        var a = Device.map(command.get("arguments"));
        return switch (String.valueOf(command.get("action"))) {
            case "windows" -> {
                var list = new ArrayList<Object>();
                windows.values().forEach(w -> list.add(describe(w)));
                yield new LinkedHashMap<String, Object>(Map.of("windows", list));
            }
            case "open" -> {
                var target = Device.str(a, "target");
                if (target == null || target.isBlank()) throw new IllegalArgumentException("Nothing to open");
                var running = windows.values().stream().filter(w -> w.program.equalsIgnoreCase(target)).findFirst();
                Window w = running.isPresent() && !Device.flag(a, "new") ? running.get() : new Window(nextWindow++, target);
                windows.put(w.id, w);
                w.minimised = false;
                focused = w.id;
                yield describe(w);
            }
            case "focus" -> {
                var w = window(a, true);
                w.minimised = false;
                focused = w.id;
                yield describe(w);
            }
            case "snapshot" -> {
                var w = window(a, false);
                var lines = "window \"" + w.title + "\" (" + w.program + ")\n" +
                    "textbox \"Document\" = \"" + w.text + "\" [ref=e1]\n" +
                    "button \"Save\" [ref=e2]\n" +
                    "text: " + (w.saved ? "Saved" : "Not saved");
                var find = Device.str(a, "find");
                if (find != null) lines = String.join("\n", lines.lines().filter(l -> l.toLowerCase().contains(find.toLowerCase())).toList());
                var out = describe(w);
                out.put("snapshot", lines);
                yield out;
            }
            case "click" -> {
                var w = window(a, false);
                var ref = Device.str(a, "ref");
                if ("e2".equals(ref)) w.saved = true;
                else if (ref != null && !"e1".equals(ref)) throw new IllegalArgumentException("No control " + ref + " in this window; take a fresh snapshot");
                var out = describe(w);
                out.put("clicked", ref != null ? ref : Device.num(a, "x") + "," + Device.num(a, "y"));
                yield out;
            }
            case "type" -> {
                var w = window(a, false);
                var ref = Device.str(a, "ref");
                if (ref != null && !"e1".equals(ref)) throw new IllegalArgumentException(ref + " is no field; take a fresh snapshot");
                var text = Device.str(a, "text");
                w.text = Device.flag(a, "append") ? w.text + text : text;
                if (Device.flag(a, "submit")) w.text += "\n";
                w.saved = false;
                var out = describe(w);
                out.put("typed", text);
                yield out;
            }
            case "press" -> {
                var w = window(a, false);
                var keys = String.valueOf(Device.str(a, "keys"));
                if (keys.equalsIgnoreCase("ctrl+s")) w.saved = true;
                if (keys.equalsIgnoreCase("enter")) { w.text += "\n"; w.saved = false; }
                var out = describe(w);
                out.put("pressed", keys);
                yield out;
            }
            case "scroll" -> {
                var w = window(a, false);
                var amount = Device.num(a, "amount");
                w.scrolled += ("up".equalsIgnoreCase(Device.str(a, "direction")) ? -1 : 1) * (amount != null ? amount : 5);
                var out = describe(w);
                out.put("scrolled", w.scrolled);
                yield out;
            }
            case "screenshot" -> screenshot(Device.flag(a, "screen") ? null : window(a, false));
            case "close" -> {
                var w = window(a, true);
                if (!w.saved) throw new IllegalArgumentException(w.title + " asks whether to save the changes first; save with Ctrl+S, then close it");
                windows.remove(w.id);
                if (Long.valueOf(w.id).equals(focused)) focused = null;
                yield new LinkedHashMap<String, Object>(Map.of("closed", w.id));
            }
            default -> throw new IllegalArgumentException("This computer does not know " + command.get("action"));
        };
    }

    private Window window(Map<String, Object> a, boolean required) {
        var id = Device.num(a, "window");
        if (id == null && !required) id = focused;
        if (id == null || !windows.containsKey(id)) throw new IllegalArgumentException("There is no window " + (id == null ? "in front" : id) + "; list them with desktop_windows");
        return windows.get(id);
    }

    private LinkedHashMap<String, Object> describe(Window w) {
        var out = new LinkedHashMap<String, Object>();
        out.put("window", w.id);
        out.put("title", w.title + (w.saved ? "" : " *"));
        out.put("program", w.program);
        out.put("focused", Long.valueOf(w.id).equals(focused));
        out.put("minimised", w.minimised);
        return out;
    }

    private Map<String, Object> screenshot(Window w) {
        var image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(0xDDE3EA));
        g.fillRect(0, 0, 640, 400);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        int y = 20;
        for (var shown : w == null ? windows.values() : java.util.List.of(w)) {
            g.drawString(shown.title + " - " + shown.program, 10, y);
            for (var line : shown.text.split("\n")) {
                y += 16;
                g.drawString(line, 24, y);
            }
            y += 24;
        }
        g.dispose();
        var png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        var out = w == null ? new LinkedHashMap<String, Object>() : describe(w);
        out.put("data", Base64.getEncoder().encodeToString(png.toByteArray()));
        out.put("mimeType", "image/png");
        return out;
    }
}
