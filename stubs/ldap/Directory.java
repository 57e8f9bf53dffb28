/*
 * Stand-in for the LDAP directory Orknux signs people in against (auth method LDAP).
 *
 * It is UnboundID's in-memory directory server (com.unboundid:unboundid-ldapsdk, the version Spring Boot
 * 4.1.0 manages), loaded from an LDIF file and listening on loopback only. Binds check the userPassword
 * values in the LDIF; searches, group lookups and the rest are the library's own directory work.
 *
 * Start (from the repository root, JDK 25 source launcher):
 *   mvn -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.4 -DoutputDirectory=stubs/ldap/lib
 *   $JAVA_HOME/bin/java -cp stubs/ldap/lib/unboundid-ldapsdk-7.0.4.jar stubs/ldap/Directory.java \
 *       --port 3389 --ldif stubs/ldap/directory.ldif
 *
 * Options:
 *   --port N            plain LDAP port on 127.0.0.1 (default 3389; 0 picks a free one)
 *   --ldif FILE         entries to load; the first entry's DN is the base DN (repeatable)
 *   --base DN           base DN instead of the first entry's
 *   --no-anonymous      refuse searches and compares until the client has bound (a real directory's habit)
 *   --ldaps-port N      also listen with TLS, on a self-signed certificate for localhost/127.0.0.1
 *   --cert-out FILE     with --ldaps-port: write that certificate there as PEM, for the client's trust
 *   --log               print every operation (UnboundID's access log) to stderr
 *
 * Settings the server needs: see README.txt beside this file.
 */

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public class Directory {
    public static void main(String[] args) throws Exception {
        int port = 3389;
        int ldapsPort = -1;
        String base = null;
        String certOut = null;
        boolean anonymous = true;
        boolean log = false;
        List<String> ldifs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--ldaps-port" -> ldapsPort = Integer.parseInt(args[++i]);
                case "--ldif" -> ldifs.add(args[++i]);
                case "--base" -> base = args[++i];
                case "--cert-out" -> certOut = args[++i];
                case "--no-anonymous" -> anonymous = false;
                case "--log" -> log = true;
                default -> {
                    System.err.println("unknown argument " + args[i] + " (see the top of Directory.java)");
                    System.exit(2);
                }
            }
        }
        if (ldifs.isEmpty()) {
            System.err.println("usage: Directory.java --port 3389 --ldif directory.ldif [--no-anonymous] [--ldaps-port N --cert-out FILE] [--log]");
            System.exit(2);
        }

        // Read every entry first: the base DN must be known before the server is configured.
        List<Entry> entries = new ArrayList<>();
        for (String ldif : ldifs) {
            try (LDIFReader reader = new LDIFReader(ldif)) {
                for (Entry e = reader.readEntry(); e != null; e = reader.readEntry()) entries.add(e);
            }
        }
        if (entries.isEmpty()) throw new IllegalArgumentException("no entries in " + ldifs);
        if (base == null) base = entries.get(0).getDN();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(new DN(base));
        List<InMemoryListenerConfig> listeners = new ArrayList<>();
        listeners.add(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, port, null));
        if (ldapsPort >= 0) {
            Path keyStore = selfSignedKeyStore(certOut);
            SSLUtil server = new SSLUtil(new KeyStoreKeyManager(keyStore.toFile(), PASS, "PKCS12", "ldap"), null);
            // The client factory is used only by the library's own outgoing calls, never here.
            SSLUtil client = new SSLUtil(new TrustAllTrustManager());
            listeners.add(InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, ldapsPort,
                server.createSSLServerSocketFactory(), client.createSSLSocketFactory()));
        }
        config.setListenerConfigs(listeners);
        if (!anonymous) {
            config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH, OperationType.COMPARE));
        }
        if (log) {
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(Level.ALL);
            config.setAccessLogHandler(handler);
        }

        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.addEntries(entries);
        directory.startListening();

        System.out.println("Directory stand-in: " + entries.size() + " entries under " + base);
        System.out.println("  ldap://127.0.0.1:" + directory.getListenPort("ldap"));
        if (ldapsPort >= 0) {
            System.out.println("  ldaps://localhost:" + directory.getListenPort("ldaps")
                + (certOut != null ? " (certificate in " + certOut + ")" : ""));
        }
        System.out.println("  anonymous search " + (anonymous ? "allowed" : "refused: bind first"));
        System.out.flush();

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            directory.shutDown(true);
            stopped.countDown();
        }));
        stopped.await();
    }

    private static final char[] PASS = "stand-in".toCharArray();

    /** A PKCS#12 key store holding a fresh self-signed RSA key for localhost and 127.0.0.1, made by the JDK's keytool. */
    private static Path selfSignedKeyStore(String certOut) throws Exception {
        Path dir = Files.createTempDirectory("ldap-stand-in");
        dir.toFile().deleteOnExit();
        Path keyStore = dir.resolve("ldap.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "ldap", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
            "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", new String(PASS));
        keyStore.toFile().deleteOnExit();
        if (certOut != null) {
            run(keytool, "-exportcert", "-rfc", "-alias", "ldap", "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", new String(PASS), "-file", new File(certOut).getAbsolutePath());
        }
        return keyStore;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed:\n" + out);
    }
}
