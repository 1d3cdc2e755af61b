/*
 * Builds small world folders for the tests with the project's Nbt class. Each world gets a
 * level.dat, a text region file per dimension, and a profile and stats file for each player. It
 * also writes a usercache listing name and UUID. The modern flag switches the folder layout and
 * moves the generator settings from level.dat to a separate file.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Petits mondes Java construits avec le Nbt du projet, pour les tests.
 */
final class Worlds {
    /**
     * world names ALEX "Alex" in the usercache and gives every other UUID the name "Steve".
     */
    static final String ALEX = "0f6a2d1e-1111-4aaa-8bbb-000000000001", STEVE = "0f6a2d1e-2222-4aaa-8bbb-000000000002";

    /**
     * Arguments alternate key and tag. An odd count fails on the last key when pairs[i + 1] is
     * read.
     */
    @SuppressWarnings("unchecked")
    static Nbt.Tag compound(Object... pairs) {
        Nbt.Tag tag = Nbt.compound();
        for (int i = 0; i < pairs.length; i += 2)
            ((Map<String, Nbt.Tag>) tag.value()).put((String) pairs[i], (Nbt.Tag) pairs[i + 1]);
        return tag;
    }

    static Nbt.Tag text(String value) {
        return new Nbt.Tag(8, value);
    }

    static Nbt.Tag number(int value) {
        return new Nbt.Tag(3, value);
    }

    static void write(Path file, Nbt.Tag root) throws IOException {
        Files.createDirectories(file.getParent());
        // The root is written with an empty name.
        Files.write(file, Nbt.encode(new Nbt.Doc("", root)));
    }

    /**
     * Gives one entry per dimension id, whose type is that same id.
     */
    static Nbt.Tag generators() throws IOException {
        Nbt.Tag dimensions = Nbt.compound();
        for (String id : List.of(MergeEngine.OVER, MergeEngine.NETHER, MergeEngine.END))
            Nbt.map(dimensions).put(id, compound("type", text(id)));
        return compound("dimensions", dimensions);
    }

    /**
     * Un monde : level.dat (DataVersion), régions de l'Overworld, du Nether et de l'End marquées
     * par tag, un profil par joueur dont l'inventaire contient l'objet item, stats et usercache.
     */
    static Path world(Path folder, String tag, int dataVersion, boolean modern, String item, String... players) throws IOException {
        Nbt.Tag data = compound("DataVersion", number(dataVersion), "LevelName", text(tag));
        if (!modern) Nbt.map(data).put("WorldGenSettings", generators());
        write(folder.resolve("level.dat"), compound("Data", data));
        String prefix = modern ? "dimensions/minecraft/" : "";
        for (String[] dimension : new String[][] {{"overworld", "region"}, {"the_nether", "DIM-1/region"}, {"the_end", "DIM1/region"}}) {
            // Classic worlds use region, DIM-1/region and DIM1/region, while modern worlds use
            // dimensions/minecraft/<name>/region. Each file holds, for example, "A the_nether".
            Path region = folder.resolve(modern ? prefix + dimension[0] + "/region" : dimension[1]);
            Files.createDirectories(region);
            Files.writeString(region.resolve("r.0.0.mca"), tag + " " + dimension[0]);
        }
        if (modern) write(folder.resolve("data/minecraft/world_gen_settings.dat"), compound("data", generators()));
        WorldLayout layout = modern ? WorldLayout.MODERN : WorldLayout.CLASSIC;
        List<String> cache = new ArrayList<>();
        for (String uuid : players) {
            // The same stack fills both Inventory and EnderItems, so which list a merge took
            // cannot be told apart within one source.
            Nbt.Tag stack = compound("id", text(item), "count", number(1), "Slot", new Nbt.Tag(1, (byte) 0));
            write(folder.resolve(layout.players).resolve(uuid + ".dat"), compound("DataVersion", number(dataVersion),
                    "Inventory", new Nbt.Tag(9, new Nbt.ListTag(10, List.of(stack))),
                    "EnderItems", new Nbt.Tag(9, new Nbt.ListTag(10, List.of(stack))),
                    "SelectedItemSlot", number(0), "XpLevel", number(tag.length())));
            Files.createDirectories(folder.resolve(layout.stats));
            Files.writeString(folder.resolve(layout.stats).resolve(uuid + ".json"), "{\"source\":\"" + tag + "\"}");
            cache.add("{\"name\":\"" + (uuid.equals(ALEX) ? "Alex" : "Steve") + "\",\"uuid\":\"" + uuid + "\"}");
        }
        Files.writeString(folder.resolve("usercache.json"), "[" + String.join(",", cache) + "]", StandardCharsets.UTF_8);
        return folder;
    }
}
