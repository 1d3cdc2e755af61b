import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    @TempDir
    Path dir;
    Path parent;
    /** Lit des fichiers locaux à la place du serveur de versions. */
    final Updater.Transport files = address -> {
        Path file = Path.of(address);
        return new Updater.Body(Files.newInputStream(file), Files.size(file));
    };

    @BeforeEach
    void release() throws IOException {
        Path zip = dir.resolve("release.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("WorldWeaver.jar"));
            out.write("jar".getBytes());
        }
        feed("1.10.0", SafetyIO.sha256(zip));
        parent = Files.createDirectory(dir.resolve("logiciels"));
    }

    void feed(String version, String sha256) throws IOException {
        Path feed = dir.resolve("feed.properties");
        Files.writeString(feed, "version=" + version + "\n" + Updater.platform() + ".url=" + dir.resolve("release.zip").toUri()
                + "\n" + Updater.platform() + ".sha256=" + sha256 + "\n");
        System.setProperty("worldweaver.updates", feed.toUri().toString());
    }

    @AfterEach
    void clear() {
        System.clearProperty("worldweaver.updates");
    }

    @Test
    void newerReleaseIsFoundAndInstalledBesideTheOldOne() throws IOException {
        Updater.Release release = Updater.check(files);
        assertTrue(release.newerThan("1.5.1"));
        List<Integer> progress = new java.util.ArrayList<>();
        Path installed = Updater.install(release, Updater.platform(), parent, progress::add, files);
        assertEquals(parent.resolve("WorldWeaver-1.10.0"), installed);
        assertEquals("jar", Files.readString(installed.resolve("WorldWeaver.jar")));
        assertEquals(100, progress.get(progress.size() - 1));
        try (var left = Files.list(parent)) {
            assertEquals(List.of(installed), left.toList());
        }
        assertThrows(IOException.class, () -> Updater.install(release, Updater.platform(), parent, p -> {}, files));
        try (var left = Files.list(parent)) {
            assertEquals(1, left.count());
        }
    }

    @Test
    void wrongChecksumLeavesNothing() throws IOException {
        feed("2.0", "0".repeat(64));
        Updater.Release release = Updater.check(files);
        IOException error = assertThrows(IOException.class,
                () -> Updater.install(release, Updater.platform(), parent, p -> {}, files));
        assertTrue(error.getMessage().contains("SHA-256"), error.getMessage());
        try (var left = Files.list(parent)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void versionsCompareAsDottedNumbers() throws IOException {
        assertTrue(new Updater.Release("1.10.0", null).newerThan("1.9.9"));
        assertTrue(new Updater.Release("1.5.1.1", null).newerThan("1.5.1"));
        assertFalse(new Updater.Release("1.5.1", null).newerThan("1.5.1"));
        assertFalse(new Updater.Release("1.5", null).newerThan("1.5.0"));
        assertFalse(new Updater.Release("1.4.99", null).newerThan("1.5.1"));
        feed("1.6-beta", "0".repeat(64));
        assertThrows(IOException.class, () -> Updater.check(files));
        System.clearProperty("worldweaver.updates");
        assertThrows(IOException.class, () -> Updater.check(files));
    }

    @Test
    void httpsTransportRefusesOtherSchemes() {
        IOException error = assertThrows(IOException.class, () -> Updater.HTTPS.open(URI.create("http://localhost:1/feed")));
        assertTrue(error.getMessage().contains("HTTPS"));
    }

    @Test
    void updateDirectoryMustExistAndNotBeALink() throws IOException {
        assertThrows(IOException.class, () -> Updater.plainDirectory(dir.resolve("absent")));
        Path link = Files.createSymbolicLink(dir.resolve("lien"), parent);
        assertThrows(IOException.class, () -> Updater.plainDirectory(link));
        assertThrows(IOException.class, () -> WorldWeaver.cli(new String[] {"--update", "--update-dir", dir.resolve("absent").toString()}));
    }
}
