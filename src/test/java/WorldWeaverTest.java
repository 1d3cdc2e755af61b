/*
 * Runs the command-line entry point WorldWeaver.cli end to end against three small classic worlds,
 * A, B and C, which are rebuilt in a temporary folder before each test. Each test passes its
 * arguments through run, which captures everything printed so the log can be checked. The tests
 * then read the produced archive back with entry for text files, player for NBT profiles and item
 * for the first item id in a list. Refused input reaches the tests as an IOException, which
 * several of them expect with assertThrows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les tâches de la ligne de commande, par WorldWeaver.cli, sur trois petits mondes classiques.
 */
class WorldWeaverTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so worlds and archives from
     * one test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * The order in which tests pass a, b and c sets their source numbers, so choices such as
     * the_nether=2 depend on it.
     */
    Path a, b, c;

    @BeforeEach
    void worlds() throws IOException {
        // All three worlds share DataVersion 3955 and the classic layout. They differ in the tag
        // written into each region file and in the item stored in the profiles. A holds both
        // players, B holds only Alex and C holds only Steve, which is why Steve is reported as
        // available in 1, 3.
        a = Worlds.world(dir.resolve("A/world"), "A", 3955, false, "minecraft:diamond", Worlds.ALEX, Worlds.STEVE);
        b = Worlds.world(dir.resolve("B/world"), "B", 3955, false, "minecraft:emerald", Worlds.ALEX);
        c = Worlds.world(dir.resolve("C/world"), "C", 3955, false, "minecraft:gold_ingot", Worlds.STEVE);
    }

    /**
     * Takes Object so Paths can be passed directly, and String.valueOf turns each one into an
     * argument. The finally block restores System.out even when cli throws, so a refused case
     * doesn't leave later output going into the buffer.
     */
    static String run(Object... args) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            WorldWeaver.cli(java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
        } finally {
            System.setOut(saved);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the archive has no such entry, so a test can assert that a file is
     * present. Region files here are plain text written by Worlds, so reading them as UTF-8 is
     * enough.
     */
    static String entry(Path zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(name);
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Nbt.read takes a Path, so the entry is copied to a temporary file. REPLACE_EXISTING is
     * needed because createTempFile has already created that file, and Files.copy would otherwise
     * fail. The finally block deletes the copy either way.
     */
    static Nbt.Doc player(Path zip, String name) throws IOException {
        Path copy = Files.createTempFile("player", ".dat");
        try (ZipFile file = new ZipFile(zip.toFile())) {
            Files.copy(file.getInputStream(file.getEntry(name)), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return Nbt.read(copy);
        } finally {
            Files.delete(copy);
        }
    }

    /**
     * Takes index 0 of the named list, so a list with no items throws instead of returning null.
     */
    static String item(Nbt.Doc player, String list) throws IOException {
        Nbt.Tag first = ((Nbt.ListTag) Nbt.get(player.root(), list).value()).items().get(0);
        return Nbt.string(Nbt.get(first, "id"), null);
    }

    @Test
    void versionAndHelp() throws Exception {
        // strip removes the line ending that follows the printed version.
        assertEquals("1.5.1", run("--version").strip());
        assertTrue(run("--help").contains("--world est répétable"));
    }

    @Test
    void inspectListsDimensionsPlayersAndWarnings() throws Exception {
        String out = run("--inspect", "--world", a, "--world", b, "--world", c);
        // No choice was given, so the_nether defaults to source 1 even though all three worlds
        // have it.
        assertTrue(out.contains("minecraft:the_nether | disponible=1, 2, 3 | choix=1"), out);
        assertTrue(out.contains(Worlds.STEVE + " Steve | disponible=1, 3 | choix=1"), out);
        assertTrue(out.contains("• Arrêter les serveurs"), out);
    }

    @Test
    void mergeTakesEachChoiceFromItsSource() throws Exception {
        Path out = dir.resolve("out/fusion.zip");
        String log = run("--world", a, "--world", b, "--world", c, "--out", out, "--dim", "minecraft:the_nether=2",
                "--dim", "minecraft:the_end=3", "--player", Worlds.ALEX + "=2", "--player", Worlds.STEVE.toUpperCase() + "=3");
        assertTrue(log.contains("Export : 100 %"), log);
        // The overworld has no --dim choice, so it comes from source 1, A.
        assertEquals("A overworld", entry(out, "world/region/r.0.0.mca"));
        assertEquals("B the_nether", entry(out, "world/DIM-1/region/r.0.0.mca"));
        assertEquals("C the_end", entry(out, "world/DIM1/region/r.0.0.mca"));
        assertTrue(entry(out, "LIRE-AVANT-IMPORT.txt").contains(Worlds.STEVE + " = 3"));
        // Mode inventaire : l'inventaire vient du joueur choisi, l'XP et les stats de l'Overworld.
        Nbt.Doc alex = player(out, "world/playerdata/" + Worlds.ALEX + ".dat");
        assertEquals("minecraft:emerald", item(alex, "Inventory"));
        // Both tags "A" and "B" are one letter long, so XpLevel is 1 either way. The stats file on
        // the next line is what shows the source.
        assertEquals(1, Nbt.integer(Nbt.get(alex.root(), "XpLevel"), -1));
        assertEquals("{\"source\":\"A\"}", entry(out, "world/stats/" + Worlds.ALEX + ".json"));
    }

    @Test
    void fullProfilesSeparateEnderChestAndBukkitFolders() throws Exception {
        Path full = dir.resolve("full.zip"), bukkit = dir.resolve("bukkit.zip");
        run("--world", a, "--world", b, "--out", full, "--player", Worlds.ALEX + "=2", "--mode", "full");
        // In full mode the stats follow the chosen profile (B, source 2), unlike the
        // inventory-mode test, which takes them from A.
        assertEquals("{\"source\":\"B\"}", entry(full, "world/stats/" + Worlds.ALEX + ".json"));
        // Inventory comes from source 2 and the ender chest from source 1. The bukkit format named
        // serveur splits the world into serveur, serveur_nether and serveur_the_end folders.
        run("--world", a, "--world", b, "--out", bukkit, "--player", Worlds.ALEX + "=2", "--ender-player",
                Worlds.ALEX + "=1", "--format", "bukkit", "--name", "serveur", "--compression", "small");
        Nbt.Doc alex = player(bukkit, "serveur/playerdata/" + Worlds.ALEX + ".dat");
        assertEquals("minecraft:emerald", item(alex, "Inventory"));
        assertEquals("minecraft:diamond", item(alex, "EnderItems"));
        // The nether has no choice here, so it comes from A.
        assertEquals("A the_nether", entry(bukkit, "serveur_nether/DIM-1/region/r.0.0.mca"));
        assertTrue(entry(bukkit, "serveur_the_end/level.dat") != null);
        // --ender-player cannot be combined with --mode full, and the message points to --mode
        // inventory.
        IOException refused = assertThrows(IOException.class, () -> run("--world", a, "--world", b, "--out",
                dir.resolve("x.zip"), "--ender-player", Worlds.ALEX + "=2", "--mode", "full"));
        assertTrue(refused.getMessage().contains("--mode inventory"));
    }

    @Test
    void modernLayoutKeepsPlayersFolders() throws Exception {
        // DataVersion 4500 together with modern=true builds the dimensions/ and players/ layout.
        Path m1 = Worlds.world(dir.resolve("M1/world"), "M1", 4500, true, "minecraft:apple", Worlds.ALEX);
        Path m2 = Worlds.world(dir.resolve("M2/world"), "M2", 4500, true, "minecraft:bread", Worlds.ALEX);
        Path out = dir.resolve("modern.zip");
        run("--world", m1, "--world", m2, "--out", out, "--dim", "minecraft:the_nether=2", "--player", Worlds.ALEX + "=2");
        assertEquals("M2 the_nether", entry(out, "world/dimensions/minecraft/the_nether/region/r.0.0.mca"));
        assertEquals("minecraft:bread", item(player(out, "world/players/data/" + Worlds.ALEX + ".dat"), "Inventory"));
        assertEquals("{\"source\":\"M1\"}", entry(out, "world/players/stats/" + Worlds.ALEX + ".json"));
        // Mixing a modern world with a classic one is refused, even for --inspect.
        assertThrows(IOException.class, () -> run("--world", m1, "--world", a, "--inspect"));
    }

    @Test
    void dryRunValidatesWithoutZip() throws Exception {
        Path out = dir.resolve("dry.zip");
        // --dry-run together with --out must validate and print a success message without creating
        // the archive.
        String log = run("--world", a, "--world", b, "--dry-run", "--out", out);
        assertTrue(log.contains("Validation réussie : "), log);
        assertFalse(Files.exists(out));
    }

    @Test
    void savedPlanFollowsSourcesByContent() throws Exception {
        Path plan = dir.resolve("projet.properties");
        // Saves nether=B, Steve=C and Alex's ender chest=B without writing an archive.
        run("--world", a, "--world", b, "--world", c, "--dry-run", "--dim", "minecraft:the_nether=2",
                "--player", Worlds.STEVE + "=3", "--ender-player", Worlds.ALEX + "=2", "--save-plan", plan);
        assertTrue(Files.readString(plan).contains("project.version=2"));
        // Les mondes dans un autre ordre : les choix suivent les sources, pas les numéros.
        String out = run("--world", c, "--world", a, "--world", b, "--load-plan", plan, "--inspect");
        assertTrue(out.contains("minecraft:the_nether | disponible=1, 2, 3 | choix=3"), out);
        assertTrue(out.contains(Worlds.STEVE + " Steve | disponible=1, 2 | choix=1"), out);
        // Changing a region file of C makes the saved plan fail to load, so the plan identifies
        // sources by their content.
        Files.writeString(c.resolve("region/r.0.0.mca"), "changé");
        IOException changed = assertThrows(IOException.class,
                () -> run("--world", a, "--world", b, "--world", c, "--load-plan", plan, "--inspect"));
        assertTrue(changed.getMessage().contains("Source absente, modifiée"), changed.getMessage());
    }

    @Test
    void configAppliesUnversionedChoices() throws Exception {
        Path config = dir.resolve("selections.properties");
        // The colon in the key is escaped because ':' separates key from value in the properties
        // format. The value B selects the second world here.
        Files.writeString(config, "dimension.minecraft\\:the_end=2\nplayer." + Worlds.ALEX + "=B\n");
        String out = run("--world", a, "--world", b, "--config", config, "--inspect");
        assertTrue(out.contains("minecraft:the_end | disponible=1, 2 | choix=2"), out);
        assertTrue(out.contains(Worlds.ALEX + " Alex | disponible=1, 2 | choix=2"), out);
        // Steve is in A but not in B (source 2), so this choice is refused.
        Files.writeString(config, "player." + Worlds.STEVE + "=2\n");
        assertThrows(IOException.class, () -> run("--world", a, "--world", b, "--config", config, "--inspect"));
    }

    @Test
    void zipSourceAndLegacyPair() throws Exception {
        // Entries are made relative to C's parent folder, so every name starts with world/, as a
        // saved world archive would.
        Path zip = dir.resolve("C.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
                var files = Files.walk(c.getParent())) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(MergeEngine.slash(c.getParent().relativize(file))));
                Files.copy(file, out);
            }
        }
        Path merged = dir.resolve("zip-source.zip");
        // Uses the --a/--b pair with a ZIP as the second source. the_end=B therefore yields C's
        // end.
        run("--a", a, "--b", zip, "--out", merged, "--dim", "minecraft:the_end=B");
        assertEquals("C the_end", entry(merged, "world/DIM1/region/r.0.0.mca"));
    }

    @Test
    void refusedInputs() throws Exception {
        Path out = dir.resolve("exists.zip");
        Files.writeString(out, "garder");
        Path old = Worlds.world(dir.resolve("D/world"), "D", 3700, false, "minecraft:stick", Worlds.ALEX);
        // The cases, in order, are: a single world; an empty name; an unknown option; --world
        // mixed with --a/--b; a source number past the two given; Alex chosen from C, which lacks
        // him; a world at DataVersion 3700; an existing output file; output inside a source; and
        // the name CON.
        List<Object[]> cases = List.of(
                new Object[] {"--world", a, "--out", dir.resolve("x.zip")},
                new Object[] {"--world", a, "--world", b, "--name", "", "--out", dir.resolve("x.zip")},
                new Object[] {"--world", a, "--world", b, "--inconnue", "x"},
                new Object[] {"--world", a, "--world", b, "--a", a, "--b", b, "--inspect"},
                new Object[] {"--world", a, "--world", b, "--dim", "minecraft:the_nether=3", "--inspect"},
                new Object[] {"--world", a, "--world", c, "--player", Worlds.ALEX + "=2", "--inspect"},
                new Object[] {"--world", a, "--world", old, "--inspect"},
                new Object[] {"--world", a, "--world", b, "--out", out},
                new Object[] {"--world", a, "--world", b, "--out", a.resolve("dans-la-source.zip")},
                new Object[] {"--world", a, "--world", b, "--name", "CON", "--out", dir.resolve("con-name.zip")});
        for (Object[] args : cases)
            assertThrows(IOException.class, () -> run(args), String.valueOf(List.of(args)));
        // A refused run must leave an existing output file untouched.
        assertEquals("garder", Files.readString(out));
        // No temporary .worldweaver file may be left beside the outputs after the refused runs.
        try (var left = Files.list(dir)) {
            assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".worldweaver")));
        }
    }

    @Test
    void sourceChangedDuringMergeLeavesNoArchive() throws Exception {
        // The sources are loaded before B is modified, so the change happens between loading and
        // merging.
        MergeEngine.Plan plan = new MergeEngine.Plan(MergeEngine.load(a, s -> {}), MergeEngine.load(b, s -> {}));
        Path out = dir.resolve("changed.zip");
        Files.writeString(b.resolve("DIM-1/region/r.0.0.mca"), "modifié pendant l'export");
        IOException error = assertThrows(IOException.class,
                () -> MergeEngine.merge(plan, out, s -> {}, p -> {}));
        assertTrue(error.getMessage().contains("La source a changé"), error.getMessage());
        assertFalse(Files.exists(out));
        // The interrupt flag is set before the second merge so that merge fails. The finally block
        // clears the flag so it cannot affect later code on this thread.
        Thread.currentThread().interrupt();
        try {
            assertThrows(IOException.class, () -> MergeEngine.merge(plan, dir.resolve("cancelled.zip"), s -> {}, p -> {}));
        } finally {
            Thread.interrupted();
        }
        assertFalse(Files.exists(dir.resolve("cancelled.zip")));
    }
}
