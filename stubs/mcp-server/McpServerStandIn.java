// Stands in for an outside MCP server that a workspace adds under Integrations > MCP servers: the
// MCP Java SDK's own server, over streamable HTTP at http://127.0.0.1:PORT/mcp, offering tools that
// compute their answers from their arguments: add, reverse, upper_case, count_words. With --token T
// it refuses calls that do not carry "Authorization: Bearer T".
//
//   mvn -q -f stubs/mcp-server/pom.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt
//   $JAVA_HOME/bin/java -cp "$(cat stubs/mcp-server/target/cp.txt)" stubs/mcp-server/McpServerStandIn.java --port 8097

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class McpServerStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(option(args, "--port", "8097"));
        String token = option(args, "--token", null);
        McpJsonMapper json = McpJsonDefaults.getMapper();

        var transport = HttpServletStreamableServerTransportProvider.builder().jsonMapper(json).mcpEndpoint("/mcp").build();
        McpServer.sync(transport)
            .serverInfo("mcp-stand-in", "1")
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
            .tools(
                tool(json, "add", "Adds the numbers a and b.", "{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}", "[\"a\",\"b\"]",
                    a -> format(number(a.get("a")) + number(a.get("b")))),
                tool(json, "reverse", "Reverses the text.", "{\"text\":{\"type\":\"string\"}}", "[\"text\"]",
                    a -> new StringBuilder(String.valueOf(a.get("text"))).reverse().toString()),
                tool(json, "upper_case", "Writes the text in capitals.", "{\"text\":{\"type\":\"string\"}}", "[\"text\"]",
                    a -> String.valueOf(a.get("text")).toUpperCase()),
                tool(json, "count_words", "Counts the words of the text.", "{\"text\":{\"type\":\"string\"}}", "[\"text\"]",
                    a -> String.valueOf(Arrays.stream(String.valueOf(a.get("text")).trim().split("\\s+")).filter(w -> !w.isEmpty()).count())))
            .build();

        Tomcat tomcat = new Tomcat();
        tomcat.setHostname("127.0.0.1");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "mcp", transport).setAsyncSupported(true);
        context.addServletMappingDecoded("/*", "mcp");
        if (token != null) guard(context, token);
        tomcat.start();
        System.out.println("MCP stand-in at http://127.0.0.1:" + port + "/mcp");
        tomcat.getServer().await();
    }

    /** A tool whose answer is [compute] of its arguments; a failure comes back as the tool's error. */
    static SyncToolSpecification tool(McpJsonMapper json, String name, String description, String properties, String required,
                                      Function<Map<String, Object>, String> compute) {
        String schema = "{\"type\":\"object\",\"properties\":" + properties + ",\"required\":" + required + "}";
        return SyncToolSpecification.builder()
            .tool(McpSchema.Tool.builder().name(name).description(description).inputSchema(json, schema).build())
            .callHandler((exchange, request) -> {
                try {
                    return McpSchema.CallToolResult.builder().addTextContent(compute.apply(request.arguments())).build();
                } catch (RuntimeException e) {
                    return McpSchema.CallToolResult.builder().addTextContent(String.valueOf(e.getMessage())).isError(true).build();
                }
            })
            .build();
    }

    /** Refuses every request without the bearer token. */
    static void guard(Context context, String token) {
        FilterDef def = new FilterDef();
        def.setFilterName("token");
        def.setFilter(new HttpFilter() {
            @Override
            protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws java.io.IOException, jakarta.servlet.ServletException {
                if (("Bearer " + token).equals(request.getHeader("Authorization"))) chain.doFilter(request, response);
                else response.sendError(401);
            }
        });
        def.setAsyncSupported("true");
        context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("token");
        map.addURLPattern("/*");
        context.addFilterMap(map);
    }

    static double number(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        return Double.parseDouble(String.valueOf(value));
    }

    static String format(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }
}
