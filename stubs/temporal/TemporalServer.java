/*
 * Stands in for Temporal's server, which can't run here: Temporal's own Java test server
 * (io.temporal:temporal-testing's in-memory server, a served package) bound to a local port, where the
 * Orknux server's task worker and client connect as they would to Temporal. Its namespace is "default".
 * Time runs as on the wall clock (not skipped), so a parked task waits its real delay.
 *
 *   mvn -q -f stubs/temporal/pom.xml dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   $JAVA_HOME/bin/java -cp "$(cat stubs/temporal/target/cp.txt)" stubs/temporal/TemporalServer.java --port 7233
 *
 * Then start the Orknux server with ORKNUX_TEMPORAL_ENABLED=true ORKNUX_TEMPORAL_TARGET=127.0.0.1:7233.
 */

import io.temporal.testserver.TestServer;

public class TemporalServer {
    public static void main(String[] args) throws Exception {
        int port = 7233;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        // false: time is not skipped while workflows wait; it passes as it does for the server's tasks.
        var server = TestServer.createPortBoundServer(port, false);
        System.out.println("Temporal test server on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }
}
