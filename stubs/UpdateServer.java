/*
 * STAND-IN for WorldWeaver's release server, which can't be had here. Not part of the program.
 *
 *   java stubs/UpdateServer.java <WorldWeaver.jar> <version> <work folder> [port, 8443 by default]
 *
 * It listens on 127.0.0.1 over HTTPS with a self-signed certificate that the JDK's keytool makes
 * in the work folder when it starts (server.p12; truststore.p12 is what clients pass as
 * -Djavax.net.ssl.trustStore, password "worldweaver"). It packs the given jar as WorldWeaver.jar at
 * the top of WorldWeaver-<version>.zip, and serves /feed.properties, computed from that ZIP (the
 * same https address and SHA-256 for windows, macos and linux), and the ZIP itself.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reuses server.p12 and truststore.p12 when both exist and makes both afresh when either is
 * missing. The ZIP, its SHA-256 and the feed are rebuilt on every start. A request with any method
 * gets the feed or the ZIP by exact path, and every other path gets 404.
 */
public class UpdateServer {
    static final String PASSWORD = "worldweaver";

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !args[1].matches("\\d+(\\.\\d+)*")) {
            System.err.println("Usage : java stubs/UpdateServer.java <WorldWeaver.jar> <version> <dossier> [port]");
            System.exit(2);
        }
        Path jar = Path.of(args[0]), folder = Files.createDirectories(Path.of(args[2])).toRealPath();
        String version = args[1];
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 8443;
        Path keys = folder.resolve("server.p12"), trust = folder.resolve("truststore.p12");
        if (!Files.exists(keys) || !Files.exists(trust)) {
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            Path certificate = folder.resolve("server.cer");
            keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "updates", "-keystore", keys.toString(), "-storepass", PASSWORD,
                    "-file", certificate.toString());
            keytool("-importcert", "-noprompt", "-alias", "updates", "-file", certificate.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
        }

        String zipName = "WorldWeaver-" + version + ".zip";
        Path zip = folder.resolve(zipName);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("WorldWeaver.jar"));
            Files.copy(jar, out);
            out.closeEntry();
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String sha256 = HexFormat.of().formatHex(digest.digest(Files.readAllBytes(zip)));
        String base = "https://127.0.0.1:" + port + "/";
        StringBuilder feed = new StringBuilder("version=" + version + "\n");
        for (String platform : new String[] {"windows", "macos", "linux"})
            feed.append(platform).append(".url=").append(base).append(zipName).append('\n')
                    .append(platform).append(".sha256=").append(sha256).append('\n');
        byte[] feedBytes = feed.toString().getBytes(StandardCharsets.UTF_8);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            if (path.equals("/feed.properties")) send(exchange, 200, feedBytes);
            else if (path.equals("/" + zipName)) send(exchange, 200, Files.readAllBytes(zip));
            else send(exchange, 404, "introuvable\n".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Serveur de mises à jour (stand-in) : " + base + "feed.properties\n" + feed
                + "\njava -Dworldweaver.updates=" + base + "feed.properties -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -jar target/WorldWeaver.jar --check-update");
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool a échoué : " + String.join(" ", args));
    }
}
