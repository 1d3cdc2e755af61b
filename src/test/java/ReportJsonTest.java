import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportJsonTest {
    @TempDir
    Path dir;

    @Test
    void reportDescribesPlanAndOutcomeWithoutOverwriting() throws Exception {
        Path a = Worlds.world(dir.resolve("A/world"), "A", 3955, false, "minecraft:diamond", Worlds.ALEX);
        Path b = Worlds.world(dir.resolve("B/wo\"rld"), "B", 3955, false, "minecraft:emerald", Worlds.ALEX);
        Path report = dir.resolve("rapports/r.json");
        WorldWeaverTest.run("--inspect", "--world", a, "--world", b, "--player", Worlds.ALEX + "=2",
                "--ender-player", Worlds.ALEX + "=1", "--report", report);
        JsonNode json = new ObjectMapper().readTree(Files.readString(report));
        assertEquals(b.toRealPath().toString(), json.at("/sources/1/chemin").asText());
        assertEquals("Alex", json.at("/joueurs/0/nom").asText());
        assertEquals(2, json.at("/joueurs/0/choix").asInt());
        assertEquals(1, json.at("/joueurs/0/coffreEnder").asInt());
        assertEquals("[1,2]", json.at("/dimensions/0/disponible").toString());
        assertTrue(json.at("/validation/valide").asBoolean());

        String first = Files.readString(report);
        assertThrows(IOException.class, () -> WorldWeaverTest.run("--inspect", "--world", a, "--world", b, "--report", report));
        assertEquals(first, Files.readString(report));

        Path refused = dir.resolve("refuse.json");
        WorldWeaverTest.run("--inspect", "--world", a, "--world", b, "--name", "CON", "--report", refused);
        JsonNode invalid = new ObjectMapper().readTree(Files.readString(refused));
        assertFalse(invalid.at("/validation/valide").asBoolean());
        assertTrue(invalid.at("/validation/erreur").asText().contains("CON"));
    }
}
