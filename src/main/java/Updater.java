import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Recherche et installation des mises à jour. L'adresse du flux de versions est un réglage : la
 * propriété système worldweaver.updates. Le flux est un fichier Properties UTF-8 : version, puis
 * pour windows, macos et linux une adresse .url (ZIP contenant WorldWeaver.jar) et son .sha256.
 * Chaque version s'installe dans un nouveau dossier WorldWeaver-version ; l'ancienne reste.
 */
final class Updater {
    /**
     * Lecture d'une adresse : le contenu et sa taille annoncée (-1 si inconnue).
     */
    interface Transport {
        Body open(URI address) throws IOException;
    }

    record Body(InputStream stream, long length) {
    }

    /**
     * Transport du programme : HTTPS uniquement, et seule la réponse 200 est acceptée.
     */
    static final Transport HTTPS = address -> {
        if (!"https".equalsIgnoreCase(address.getScheme()) || address.getHost() == null)
            throw new IOException("Adresse HTTPS attendue : " + address);
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
        HttpResponse<InputStream> response;
        try {
            response = client.send(HttpRequest.newBuilder(address).timeout(Duration.ofSeconds(60)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Téléchargement annulé.");
        }
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Réponse " + response.statusCode() + " du serveur de mises à jour : " + address);
        }
        return new Body(response.body(), response.headers().firstValueAsLong("Content-Length").orElse(-1));
    };

    record Release(String version, Properties feed) {
        /**
         * Compare des numéros pointés : 1.10.0 est plus récent que 1.9.9.
         */
        boolean newerThan(String installed) {
            String[] mine = version.split("\\."), other = installed.split("\\.");
            for (int i = 0; i < Math.max(mine.length, other.length); i++) {
                int order = new BigInteger(i < mine.length ? mine[i] : "0")
                        .compareTo(new BigInteger(i < other.length ? other[i] : "0"));
                if (order != 0) return order > 0;
            }
            return false;
        }
    }

    static Release check() throws IOException {
        return check(HTTPS);
    }

    static Release check(Transport transport) throws IOException {
        String feed = System.getProperty("worldweaver.updates");
        if (feed == null || feed.isBlank())
            throw new IOException("Adresse des mises à jour non configurée (propriété worldweaver.updates).");
        Properties properties = new Properties();
        try (InputStream in = transport.open(address(feed)).stream()) {
            properties.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException e) {
            throw new IOException("Flux de mises à jour invalide.", e);
        }
        String version = properties.getProperty("version", "").trim();
        if (!version.matches("\\d+(\\.\\d+)*"))
            throw new IOException("Version de mise à jour invalide : " + version);
        return new Release(version, properties);
    }

    static URI address(String value) throws IOException {
        try {
            return URI.create(value.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Adresse invalide : " + value, e);
        }
    }

    static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "windows" : os.contains("mac") || os.contains("darwin") ? "macos" : "linux";
    }

    /**
     * Un dossier existant qui n'est pas un lien, rendu par son chemin réel.
     */
    static Path plainDirectory(Path path) throws IOException {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Dossier existant attendu (sans lien) : " + path);
        return path.toRealPath();
    }

    /**
     * Le dossier qui contient celui du programme (où se trouve WorldWeaver.jar), sinon le dossier
     * personnel.
     */
    static Path defaultParent() {
        try {
            Path jar = Path.of(WorldWeaver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(jar) && jar.getParent() != null && jar.getParent().getParent() != null)
                return jar.getParent().getParent();
        } catch (Exception ignored) {
        }
        return Path.of(System.getProperty("user.home"));
    }

    static Path install(Release release, String platform, Path parent, Consumer<Integer> progress) throws IOException {
        return install(release, platform, parent, progress, HTTPS);
    }

    /**
     * Télécharge le ZIP de la plateforme, vérifie son SHA-256, le décompresse puis le déplace vers
     * parent/WorldWeaver-version, jamais sur un dossier existant. En cas d'échec, rien ne reste.
     */
    static Path install(Release release, String platform, Path parent, Consumer<Integer> progress, Transport transport)
            throws IOException {
        Path folder = plainDirectory(parent);
        String url = release.feed().getProperty(platform + ".url");
        String expected = release.feed().getProperty(platform + ".sha256", "").trim().toLowerCase(Locale.ROOT);
        if (url == null || !expected.matches("[0-9a-f]{64}"))
            throw new IOException("Mise à jour indisponible pour " + platform + ".");
        Path target = folder.resolve("WorldWeaver-" + release.version());
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Le dossier existe déjà : " + target);
        Path archive = Files.createTempFile(folder, ".worldweaver-update-", ".zip");
        Path unpacked = null;
        boolean installed = false;
        try {
            progress.accept(0);
            MessageDigest digest = SafetyIO.digest();
            Body body = transport.open(address(url));
            try (InputStream in = body.stream(); OutputStream out = Files.newOutputStream(archive)) {
                byte[] buffer = new byte[64 * 1024];
                long read = 0;
                int reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    SafetyIO.cancelled();
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    read += n;
                    int percent = body.length() > 0 ? (int) Math.min(99, read * 100 / body.length()) : 0;
                    if (percent > reported) {
                        progress.accept(percent);
                        reported = percent;
                    }
                }
            }
            if (!expected.equals(HexFormat.of().formatHex(digest.digest())))
                throw new IOException("Empreinte SHA-256 de la mise à jour incorrecte : téléchargement refusé.");
            unpacked = Files.createTempDirectory(folder, ".worldweaver-update-");
            MergeEngine.extract(archive, unpacked);
            if (!Files.isRegularFile(unpacked.resolve("WorldWeaver.jar"), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Archive de mise à jour sans WorldWeaver.jar.");
            SafetyIO.cancelled();
            Files.move(unpacked, target);
            installed = true;
            progress.accept(100);
            return target;
        } finally {
            Files.deleteIfExists(archive);
            if (!installed && unpacked != null) MergeEngine.delete(unpacked);
        }
    }

    /**
     * Démarre la version installée dans un processus séparé, avec le Java en cours.
     */
    static void launch(Path installed, String platform) throws IOException {
        Path jar = installed.resolve("WorldWeaver.jar");
        if (!Files.isRegularFile(jar))
            throw new IOException("WorldWeaver.jar introuvable : " + jar);
        Path java = Path.of(System.getProperty("java.home"), "bin", platform.equals("windows") ? "javaw.exe" : "java");
        new ProcessBuilder(java.toString(), "-jar", jar.toString()).directory(installed.toFile()).inheritIO().start();
    }
}
