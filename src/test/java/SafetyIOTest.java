import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafetyIOTest {
    @Test
    void segmentRefusesNamesUnsafeOnSomeSystem() {
        for (String name : List.of("world", "r.0.0.mca", "level.dat_old", "CONSOLE", "com10.txt"))
            assertDoesNotThrow(() -> SafetyIO.segment(name), name);
        for (String name : List.of("", ".", "..", "a/b", "a\\b", "a:b", "a*", "a?", "a\"", "a<", "a>", "a|", "a\tb",
                "fin.", "fin ", "CON", "nul.txt", "Com1", "LPT9.log", "aux"))
            assertThrows(IOException.class, () -> SafetyIO.segment(name), name);
    }

    @Test
    void archiveNameNormalisesFoldersAndRefusesEscapes() throws IOException {
        assertEquals("world/region", SafetyIO.archiveName("world/region/", true));
        assertEquals("world/level.dat", SafetyIO.archiveName("world/level.dat", false));
        for (String name : List.of("/etc/passwd", "C:/x", "c:x", "a\\b", "a//b", "../x", "a/./b", "", "a/b/"))
            assertThrows(IOException.class, () -> SafetyIO.archiveName(name, false), name);
    }

    @Test
    void registryRefusesCaseCollisionsAndFileFolderMixes() throws IOException {
        SafetyIO.PathRegistry paths = new SafetyIO.PathRegistry();
        paths.add("world/region/", true);
        paths.add("world/region", true);
        paths.add("world/region/r.0.0.mca", false);
        paths.add("world/level.dat", false);
        assertThrows(IOException.class, () -> paths.add("world/Level.dat", false));
        assertThrows(IOException.class, () -> paths.add("World/x", false));
        assertThrows(IOException.class, () -> paths.add("world/level.dat", true));
        assertThrows(IOException.class, () -> paths.add("world/level.dat/x", false));
        assertThrows(IOException.class, () -> paths.add("world/region", false));
        assertThrows(IOException.class, () -> paths.add("world/CON/x", false));
    }

    @Test
    void publishNeverReplaces(@TempDir Path dir) throws IOException {
        Path temporary = Files.writeString(dir.resolve("t.partial"), "nouveau"), target = dir.resolve("f.zip");
        Files.writeString(target, "ancien");
        assertThrows(IOException.class, () -> SafetyIO.publish(temporary, target));
        assertEquals("ancien", Files.readString(target));
        Files.delete(target);
        SafetyIO.publish(temporary, target);
        assertEquals("nouveau", Files.readString(target));
    }

    @Test
    void zipEntriesMustStayPortable(@TempDir Path dir) throws IOException {
        for (String name : List.of("../evil.txt", "world/a.txt|world/A.txt", "world/aux.dat")) {
            Path zip = dir.resolve(name.hashCode() + ".zip");
            try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
                for (String entry : name.split("\\|")) {
                    out.putNextEntry(new java.util.zip.ZipEntry(entry));
                    out.write(1);
                }
            }
            Path target = dir.resolve("x" + name.hashCode());
            assertThrows(IOException.class, () -> MergeEngine.extract(zip, target), name);
        }
    }
}
