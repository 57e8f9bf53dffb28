/*
 * Stands in for the Orknux extension in the person's Chrome: a browser of its own that keeps tabs, loads
 * the pages it is told to open over HTTP, and answers the browser_* commands an agent sends through the
 * server (kind "browser") from what those pages hold: tabs, open, snapshot (the page's links, fields,
 * buttons and text with refs e1, e2, ...), click (a link is followed, a button submits its form), type,
 * press, scroll / scroll_by / scroll_to, back, screenshot (a PNG drawn from the page's title and text)
 * and close.
 *
 *   $JAVA_HOME/bin/java stubs/devices/Browser.java --server http://localhost:8080 --username ada --password ada-password
 *       [--credential TOKEN] [--instance NAME]
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Browser {

    /** One control or line of text of a page. */
    record Part(String role, String name, String href, String field, String formAction) {}

    static final class Tab {
        final long id;
        String url = "about:blank";
        String title = "";
        List<Part> parts = new ArrayList<>();
        final Map<String, String> values = new LinkedHashMap<>();
        final Deque<String> history = new ArrayDeque<>();
        long scrollY = 0;

        Tab(long id) {
            this.id = id;
        }
    }

    private final Device device;
    private final Map<Long, Tab> tabs = new TreeMap<>();
    private long nextTab = 1;
    private Long lastTab;

    Browser(Device device) {
        this.device = device;
    }

    public static void main(String[] args) {
        var browser = new Browser(new Device(Device.args(args), "browser", "Chrome"));
        browser.device.serve(browser::handle);
    }

    Object handle(Map<String, Object> command) {
        var a = Device.map(command.get("arguments"));
        return switch (String.valueOf(command.get("action"))) {
            case "tabs" -> {
                var list = new ArrayList<Object>();
                tabs.values().forEach(t -> list.add(Map.of("tab", t.id, "title", t.title, "url", t.url)));
                var out = new LinkedHashMap<String, Object>();
                out.put("tabs", list);
                out.put("last", lastTab);
                yield out;
            }
            case "open" -> {
                var number = Device.num(a, "tab");
                Tab tab = number != null ? tab(a) : new Tab(nextTab++);
                tabs.put(tab.id, tab);
                load(tab, Device.str(a, "url"), true);
                yield where(tab);
            }
            case "snapshot" -> snapshot(tab(a), Device.flag(a, "interactiveOnly"), Device.str(a, "find"), Device.num(a, "maxCharacters"));
            case "click" -> {
                var tab = tab(a);
                var part = part(tab, Device.str(a, "ref"));
                if (part.href() != null) load(tab, resolve(tab.url, part.href()), true);
                else if ("button".equals(part.role()) && part.formAction() != null) submit(tab, part.formAction());
                var out = where(tab);
                out.put("clicked", Device.str(a, "ref"));
                yield out;
            }
            case "type" -> {
                var tab = tab(a);
                var ref = Device.str(a, "ref");
                var part = part(tab, ref);
                if (part.field() == null) throw new IllegalArgumentException(ref + " is no field; take a fresh snapshot");
                var text = Device.str(a, "text");
                tab.values.put(part.field(), Device.flag(a, "append") ? tab.values.getOrDefault(part.field(), "") + text : text);
                if (Device.flag(a, "submit") && part.formAction() != null) submit(tab, part.formAction());
                var out = where(tab);
                out.put("typed", text);
                yield out;
            }
            case "press" -> {
                var out = where(tab(a));
                out.put("pressed", Device.str(a, "key"));
                yield out;
            }
            case "scroll", "scroll_by", "scroll_to" -> {
                var tab = tab(a);
                var before = tab.scrollY;
                var amount = Device.num(a, "amount");
                var down = !"up".equalsIgnoreCase(String.valueOf(a.getOrDefault("direction", "down")));
                if (a.get("ref") != null) tab.scrollY = 40L * Integer.parseInt(Device.str(a, "ref").substring(1));
                else tab.scrollY = Math.max(0, tab.scrollY + (down ? 1 : -1) * (amount != null ? amount : 600));
                var out = where(tab);
                out.put("scrollY", tab.scrollY);
                out.put("moved", tab.scrollY != before);
                yield out;
            }
            case "back" -> {
                var tab = tab(a);
                if (tab.history.isEmpty()) throw new IllegalArgumentException("There is no page to go back to in this tab");
                load(tab, tab.history.pop(), false);
                yield where(tab);
            }
            case "screenshot" -> screenshot(tab(a));
            case "close" -> {
                var tab = tab(a);
                tabs.remove(tab.id);
                if (Long.valueOf(tab.id).equals(lastTab)) lastTab = null;
                yield Map.of("closed", tab.id);
            }
            default -> throw new IllegalArgumentException("The browser does not know " + command.get("action"));
        };
    }

    private Tab tab(Map<String, Object> a) {
        var id = Device.num(a, "tab");
        if (id == null) id = lastTab;
        if (id == null || !tabs.containsKey(id)) throw new IllegalArgumentException("There is no tab " + (id == null ? "open" : id) + "; open one with browser_open");
        lastTab = id;
        return tabs.get(id);
    }

    private Part part(Tab tab, String ref) {
        int at = ref == null || !ref.matches("e\\d+") ? -1 : Integer.parseInt(ref.substring(1)) - 1;
        if (at < 0 || at >= tab.parts.size() || tab.parts.get(at).role().equals("text"))
            throw new IllegalArgumentException("No control " + ref + " on this page; take a fresh snapshot");
        return tab.parts.get(at);
    }

    private LinkedHashMap<String, Object> where(Tab tab) {
        lastTab = tab.id;
        var out = new LinkedHashMap<String, Object>();
        out.put("tab", tab.id);
        out.put("title", tab.title);
        out.put("url", tab.url);
        return out;
    }

    private void submit(Tab tab, String action) {
        var query = new StringBuilder();
        tab.values.forEach((k, v) -> query.append(query.isEmpty() ? "" : "&").append(Device.enc(k)).append('=').append(Device.enc(v)));
        var target = resolve(tab.url, action);
        load(tab, target + (target.contains("?") ? "&" : "?") + query, true);
    }

    static String resolve(String base, String href) {
        try {
            return URI.create(base).resolve(href.trim()).toString();
        } catch (RuntimeException e) {
            return href;
        }
    }

    private void load(Tab tab, String url, boolean remember) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("No address given");
        HttpResponse<String> page;
        try {
            page = device.http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15)).GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalArgumentException("The page could not be loaded: " + e.getMessage());
        }
        if (remember && !"about:blank".equals(tab.url)) tab.history.push(tab.url);
        tab.url = url;
        tab.values.clear();
        tab.scrollY = 0;
        read(tab, page.body());
    }

    private static final Pattern TOKEN = Pattern.compile(
        "(?is)<title[^>]*>(.*?)</title>|<a\\b([^>]*)>(.*?)</a>|<form\\b([^>]*)>|<input\\b([^>]*)>|<textarea\\b([^>]*)>.*?</textarea>|<button\\b[^>]*>(.*?)</button>|<script.*?</script>|<style.*?</style>|<[^>]+>|([^<]+)");

    /** Reads a page into its parts, in order. */
    private void read(Tab tab, String html) {
        tab.title = "";
        tab.parts = new ArrayList<>();
        String form = null;
        Matcher m = TOKEN.matcher(html);
        while (m.find()) {
            if (m.group(1) != null) tab.title = text(m.group(1));
            else if (m.group(2) != null) tab.parts.add(new Part("link", text(m.group(3)), attr(m.group(2), "href"), null, null));
            else if (m.group(4) != null) form = attr(m.group(4), "action") == null ? tab.url : attr(m.group(4), "action");
            else if (m.group(5) != null || m.group(6) != null) {
                var attrs = m.group(5) != null ? m.group(5) : m.group(6);
                var type = String.valueOf(attr(attrs, "type")).toLowerCase();
                if (type.equals("submit")) tab.parts.add(new Part("button", String.valueOf(attr(attrs, "value")), null, null, form));
                else if (!type.equals("hidden")) {
                    var name = attr(attrs, "name");
                    tab.parts.add(new Part("textbox", name, null, name == null ? "field" + tab.parts.size() : name, form));
                    var value = attr(attrs, "value");
                    if (value != null && name != null) tab.values.put(name, value);
                }
            } else if (m.group(7) != null) tab.parts.add(new Part("button", text(m.group(7)), null, null, form));
            else if (m.group(8) != null && !text(m.group(8)).isEmpty()) tab.parts.add(new Part("text", text(m.group(8)), null, null, null));
        }
    }

    private static String attr(String attrs, String name) {
        var m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attrs);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
    }

    private static String text(String s) {
        return s.replaceAll("<[^>]+>", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    private Map<String, Object> snapshot(Tab tab, boolean interactiveOnly, String find, Long most) {
        var lines = new StringBuilder();
        for (int i = 0; i < tab.parts.size(); i++) {
            var p = tab.parts.get(i);
            if (interactiveOnly && p.role().equals("text")) continue;
            var line = p.role().equals("text") ? "text: " + p.name()
                : p.role() + " \"" + (p.name() == null ? "" : p.name()) + "\"" + (p.field() != null ? " = \"" + tab.values.getOrDefault(p.field(), "") + "\"" : "") + " [ref=e" + (i + 1) + "]";
            if (find != null && !line.toLowerCase().contains(find.toLowerCase())) continue;
            lines.append(line).append('\n');
        }
        var text = lines.toString();
        var cut = most != null && text.length() > most;
        var out = where(tab);
        out.put("snapshot", cut ? text.substring(0, most.intValue()) : text);
        out.put("truncated", cut);
        return out;
    }

    private Map<String, Object> screenshot(Tab tab) {
        var image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 400);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(tab.title, 10, 24);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(tab.url, 10, 44);
        int y = 70;
        for (var p : tab.parts) {
            if (y > 390) break;
            g.drawString((p.role().equals("text") ? "" : "[" + p.role() + "] ") + p.name(), 10, y);
            y += 16;
        }
        g.dispose();
        var png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        var out = where(tab);
        out.put("data", Base64.getEncoder().encodeToString(png.toByteArray()));
        out.put("mimeType", "image/png");
        out.put("width", 640);
        out.put("height", 400);
        return out;
    }
}
