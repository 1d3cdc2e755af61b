/*
 * Saves a merge plan as a Properties project file and applies such a file back onto a plan,
 * identifying each source by a SHA-256 fingerprint of its contents rather than by position or
 * path. fingerprint hashes sorted logical file names with each file's own hash, plus directory
 * names for schema 2, and identities requires these to differ across sources. save validates a
 * frozen copy, writes to a temporary file and publishes it. apply reads the file, maps each saved
 * source number to the current slot with the same fingerprint, rebuilds the choices on a frozen
 * copy, and copies them into the target plan at the end.
 */
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Création et validation des projets de plan.
 *
 * <p>Les sources y sont identifiées par l'empreinte de leur contenu.</p>
 */
final class PlanFiles {
    /**
     * Written as project.version; apply also accepts "1", whose fingerprints exclude directories,
     * and files with no version key at all.
     */
    static final String SCHEMA = "2";

    /**
     * Files over 8 MiB are refused before parsing; the anonymous subclass turns a key seen twice
     * during load into an error instead of letting the later line win.
     */
    static Properties read(Path path) throws IOException {
        if (Files.size(path) > 8L * 1024 * 1024)
            throw new IOException("Projet trop volumineux (8 Mio maximum).");
        Properties properties = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                // load stores each entry through put, so this check sees every key in the file.
                if (containsKey(key))
                    throw new IllegalArgumentException("Clé dupliquée : " + key);
                return super.put(key, value);
            }
        };
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IllegalArgumentException e) {
            throw new IOException("Projet invalide : " + e.getMessage(), e);
        }
        return properties;
    }

    static String fingerprint(MergeEngine.Source source) throws IOException {
        return fingerprint(source, true);
    }

    /**
     * Hashes optionally each directory name, then each kept file's logical name and the string
     * SafetyIO.sha256 returns for it, each part followed by a 0 byte. Logical names start with
     * world/ for paths under the root, or dimension/<id>/ for paths under the parent of a
     * dimension folder outside the root. Sorting through TreeMap and TreeSet makes the result
     * independent of snapshot order and of where the world lies on disk.
     */
    static String fingerprint(MergeEngine.Source source, boolean includeStructure) throws IOException {
        // Called here and again before returning, so it brackets all the file reads.
        source.unchanged();
        MessageDigest digest = SafetyIO.digest();
        Map<String, Path> files = new TreeMap<>();
        Set<String> directories = new TreeSet<>();
        for (Path directory : source.directorySnapshot) {
            // Directories that fit neither form are left out of the hash, whereas a file that fits
            // neither fails below.
            if (directory.startsWith(source.root))
                directories.add("world/" + MergeEngine.slash(
                        source.root.relativize(directory)));
            else for (MergeEngine.Dimension dimension : source.dimensions.values())
                if (!dimension.folder().startsWith(source.root)
                        && directory.startsWith(dimension.folder().getParent())) {
                    directories.add("dimension/" + dimension.id() + "/" +
                            MergeEngine.slash(dimension.folder().getParent().relativize(directory)));
                    break;
                }
        }
        // Only with includeStructure do directory names count, so two sources with identical files
        // but different directories differ only when it is true.
        if (includeStructure) {
            for (String name : directories) {
                digest.update(("directory/" + name).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
        }
        for (Path file : source.snapshot.keySet()) {
            String name = file.getFileName().toString();
            // uid.dat and .dat_old files do not count toward identity, so two copies differing
            // only in those files share a fingerprint.
            if (name.equals("uid.dat") || name.endsWith(".dat_old"))
                continue;
            String key = null;
            if (file.startsWith(source.root))
                key = "world/" + MergeEngine.slash(source.root.relativize(file));
            else for (MergeEngine.Dimension dimension : source.dimensions.values())
                if (!dimension.folder().startsWith(source.root)
                        && file.startsWith(dimension.folder().getParent())) {
                    key = "dimension/" + dimension.id() + "/" +
                            MergeEngine.slash(dimension.folder().getParent().relativize(file));
                    break;
                }
            if (key == null)
                throw new IOException("Fichier hors source : " + file);
            files.put(key, file);
        }
        for (Map.Entry<String, Path> entry : files.entrySet()) {
            SafetyIO.cancelled();
            digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
            // The 0 separators keep boundaries unambiguous, so "ab" followed by "c" cannot hash
            // like "a" followed by "bc".
            digest.update((byte) 0);
            digest.update(SafetyIO.sha256(entry.getValue())
                    .getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
        }
        source.unchanged();
        return HexFormat.of().formatHex(digest.digest());
    }

    static String[] identities(MergeEngine.Plan plan) throws IOException {
        return identities(plan, true);
    }

    /**
     * Returns one fingerprint per source in plan order; two equal fingerprints fail because apply
     * could not tell which saved number belongs to which source.
     */
    static String[] identities(MergeEngine.Plan plan, boolean includeStructure)
            throws IOException {
        String[] identities = new String[plan.sources.length];
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < identities.length; i++) {
            identities[i] = fingerprint(plan.sources[i], includeStructure);
            if (!seen.add(identities[i]))
                throw new IOException("Sources au contenu identique : projet ambigu. "
                        + "Utilisez les choix Properties classiques.");
        }
        return identities;
    }

    /**
     * Writes from a frozen copy once MergeEngine.prepare accepts it; numbers in the file are
     * 1-based source positions, so source index 0 is written as 1.
     */
    static void save(MergeEngine.Plan plan, Path path) throws IOException {
        MergeEngine.Plan frozen = plan.frozen();
        MergeEngine.prepare(frozen, status -> {});
        // The destination is resolved here and resolved again after the directories are created
        // and right before publishing; any different result aborts the save.
        Path output = MergeEngine.safeOutput(frozen, path);
        String[] identities = identities(frozen);
        Properties properties = new Properties();
        properties.setProperty("project.version", SCHEMA);
        properties.setProperty("source.count", Integer.toString(identities.length));
        properties.setProperty("mode", frozen.inventoryOnly ? "inventory" : "full");
        properties.setProperty("format", frozen.bukkit ? "bukkit" : "vanilla");
        properties.setProperty("name", frozen.name);
        properties.setProperty("compression", Integer.toString(frozen.compression));
        frozen.enderPlayers.forEach((player, source) -> properties.setProperty(
                "ender." + player, Integer.toString(source + 1)));
        // source.N records the fingerprint of source N, which apply uses to find that source again
        // whatever its new position.
        for (int i = 0; i < identities.length; i++)
            properties.setProperty("source." + (i + 1), identities[i]);
        frozen.dimensions.forEach((id, source) -> properties.setProperty(
                "dimension." + id, Integer.toString(source + 1)));
        frozen.players.forEach((uuid, source) -> properties.setProperty(
                "player." + uuid, Integer.toString(source + 1)));

        Files.createDirectories(output.getParent());
        if (!MergeEngine.safeOutput(frozen, output).equals(output))
            throw new IOException("Destination modifiée.");
        // The temporary file sits in the destination's own directory, next to where it will be
        // published.
        Path temporary = Files.createTempFile(output.getParent(), ".worldweaver-project-", ".partial");
        try {
            // newBufferedWriter defaults to UTF-8, the same charset read() uses to load it.
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                properties.store(writer, "WorldWeaver — project v2; sources SHA-256");
            }
            // Every source is checked again after the file is written and before it is published.
            for (MergeEngine.Source source : frozen.sources) source.unchanged();
            SafetyIO.cancelled();
            if (!MergeEngine.safeOutput(frozen, output).equals(output))
                throw new IOException("Destination modifiée.");
            SafetyIO.publish(temporary, output);
        } finally {
            // Runs whether or not a step above threw; deleteIfExists does nothing when the file is
            // already gone.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * All parsing and checks work on a frozen copy; target is only overwritten at the end, so a
     * failure leaves it as it was.
     */
    static void apply(MergeEngine.Plan target, Path path) throws IOException {
        Properties saved = read(path);
        MergeEngine.Plan plan = target.frozen();
        // Without project.version, entries go to WorldWeaver.set as subject=value text unchanged,
        // and prepare is not run on them.
        if (!saved.containsKey("project.version")) {
            // Projet sans version : seules des clés dimension. et player. sont admises.
            for (String key : saved.stringPropertyNames()) {
                if (key.startsWith("dimension.")) {
                    WorldWeaver.set(plan.dimensions, key.substring(10) + "="
                            + saved.getProperty(key), plan, true);
                } else if (key.startsWith("player.")) {
                    WorldWeaver.set(plan.players, key.substring(7) + "="
                            + saved.getProperty(key), plan, false);
                } else throw new IOException("Clé inconnue : " + key);
            }
        } else {
            // Version 1 projects use fingerprints without directories and carry no compression or
            // ender keys.
            boolean v1 = saved.getProperty("project.version").equals("1");
            if (!v1 && !SCHEMA.equals(saved.getProperty("project.version")))
                throw new IOException("Version de projet non prise en charge.");
            int count;
            try {
                count = Integer.parseInt(saved.getProperty("source.count"));
            } catch (RuntimeException e) {
                throw new IOException("Nombre de sources invalide.", e);
            }
            if (count != plan.sources.length)
                throw new IOException("Le projet et la liste n'ont pas le même nombre de sources.");
            // Recomputes fingerprints the way the saved version made them, so a version 1 file is
            // matched with includeStructure false.
            String[] identities = identities(plan, !v1);
            Map<String, Integer> currentSlots = new HashMap<>();
            for (int i = 0; i < identities.length; i++) currentSlots.put(identities[i], i);
            int[] sources = new int[count];
            Set<String> savedIdentities = new HashSet<>();
            // sources[i] maps saved number i+1 to a current index: if source.1 names the
            // fingerprint now at index 2, sources[0] is 2. Missing, unknown or repeated
            // fingerprints fail.
            for (int i = 0; i < count; i++) {
                String identity = saved.getProperty("source." + (i + 1));
                if (identity == null || !currentSlots.containsKey(identity)
                        || !savedIdentities.add(identity)) {
                    throw new IOException("Source absente, modifiée ou dupliquée dans le projet : " + (i + 1));
                }
                sources[i] = currentSlots.get(identity);
            }
            String mode = saved.getProperty("mode"), format = saved.getProperty("format");
            String archiveName = saved.getProperty("name");
            // mode and format must each be one of two fixed words and name must be present;
            // anything else rejects the file.
            if (!Set.of("inventory", "full").contains(mode == null ? "" : mode)
                    || !Set.of("vanilla", "bukkit").contains(format == null ? "" : format)
                    || archiveName == null)
                throw new IOException("Options du projet invalides.");
            plan.inventoryOnly = mode.equals("inventory");
            plan.bukkit = format.equals("bukkit");
            plan.name = archiveName;
            plan.enderPlayers.clear();
            // Version 1 keeps compression 1; a compression key in a version 1 file is not skipped
            // below and fails as an unknown key.
            plan.compression = 1;
            if (!v1) {
                try {
                    plan.compression = Integer.parseInt(saved.getProperty("compression", "1"));
                } catch (NumberFormatException e) {
                    throw new IOException("Compression invalide.", e);
                }
            }
            Set<String> dimensionKeys = new HashSet<>();
            Set<String> playerKeys = new HashSet<>();
            for (String key : saved.stringPropertyNames()) {
                // Option keys were handled above; every other key must start with ender., source.,
                // dimension. or player., or the file is rejected.
                if (Set.of("project.version", "source.count", "mode", "format",
                        "name").contains(key) || (!v1 && key.equals("compression")))
                    continue;
                if (!v1 && key.startsWith("ender.")) {
                    String uuid = key.substring(6);
                    int source;
                    try {
                        source = Integer.parseInt(saved.getProperty(key));
                    } catch (NumberFormatException e) {
                        throw new IOException("Source Ender invalide.", e);
                    }
                    // The saved 1-based number is checked against count and stored as a current
                    // 0-based index, the form save turns back into a 1-based number.
                    if (source < 1 || source > count || !plan.players.containsKey(uuid))
                        throw new IOException("Choix Ender invalide.");
                    plan.enderPlayers.put(uuid, sources[source - 1]);
                    continue;
                }
                // source.N keys were consumed when building sources; here only their form is
                // checked, so stray ones fail: "source.01" parses to 1 but "01" differs from "1".
                if (key.startsWith("source.")) {
                    String slot = key.substring(7);
                    try {
                        int number = Integer.parseInt(slot);
                        if (number < 1 || number > count || !slot.equals(Integer.toString(number)))
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        throw new IOException("Clé de source inconnue : " + key);
                    }
                    continue;
                }
                boolean dimension = key.startsWith("dimension.");
                if (!dimension && !key.startsWith("player."))
                    throw new IOException("Clé de projet inconnue : " + key);
                String subject = key.substring(dimension ? 10 : 7);
                String value = saved.getProperty(key);
                int choice;
                try {
                    choice = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IOException("Choix invalide : " + key);
                }
                if (choice < 1 || choice > count)
                    throw new IOException("Source hors limites : " + key);
                // The saved number is rewritten to the current slot plus one: with sources[0] = 2,
                // dimension.x=1 is passed on as x=3.
                WorldWeaver.set(dimension ? plan.dimensions : plan.players,
                        subject + "=" + (sources[choice - 1] + 1), plan, dimension);
                (dimension ? dimensionKeys : playerKeys).add(subject);
            }
            // The keys seen must match the plan's dimensions and players exactly, so a project
            // that leaves one out is refused rather than keeping the old choice.
            if (!dimensionKeys.equals(plan.dimensions.keySet())
                    || !playerKeys.equals(plan.players.keySet()))
                throw new IOException("Projet incomplet : dimensions ou joueurs manquants.");
            // Revalide les choix du projet.
            MergeEngine.prepare(plan, status -> {});
        }
        // Reached only after every check passed; the maps are cleared and refilled so choices
        // absent from the plan do not survive.
        target.dimensions.clear();
        target.dimensions.putAll(plan.dimensions);
        target.players.clear();
        target.players.putAll(plan.players);
        target.enderPlayers.clear();
        target.enderPlayers.putAll(plan.enderPlayers);
        target.compression = plan.compression;
        target.name = plan.name;
        target.inventoryOnly = plan.inventoryOnly;
        target.bukkit = plan.bukkit;
    }
}
