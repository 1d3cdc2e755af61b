/*
 * Loads Java Edition world saves from folders or ZIP archives, lets a plan choose which source
 * supplies each dimension and each player, and writes one merged world as a new ZIP. load() checks
 * and extracts an archive, finds exactly one world root and builds a Source. Each Source indexes
 * dimensions, player files, stats, advancements and cached names, and records a snapshot of sizes,
 * times, file keys and checksums. merge() freezes a Plan, checks the destination, calls prepare()
 * to build a sorted map of archive entries, then write() streams them into a temporary file.
 * Sources are compared with their snapshots before and after writing, so a change made while the
 * merge runs aborts it.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class MergeEngine {
    static final String OVER = "minecraft:overworld";
    static final String NETHER = "minecraft:the_nether";
    static final String END = "minecraft:the_end";
    /**
     * Canonical 8-4-4-4-12 hexadecimal UUID text, accepted in either case; every map keyed by UUID
     * in this class stores the lowercased form.
     */
    static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
    /**
     * One dimension of a source: its namespaced id, the folder holding its region data, and the
     * level.dat whose DataVersion and generator settings apply to it (the root level.dat, or the
     * one in a separate _nether/_the_end folder).
     */
    record Dimension(String id, Path folder, Path level) {
    }

    /**
     * Fingerprint of one source file taken by capture(); record equality compares all four parts,
     * so a change in size, modification time, file key or recorded checksum makes unchanged()
     * fail.
     */
    record Stamp(long size, FileTime time, Object fileKey, String checksum) {
    }

    /**
     * One analysed world. The constructor does all the scanning and throws on any layout it cannot
     * map unambiguously. Later calls read from the indexes and snapshot it built. close() removes
     * only the temporary extraction folder; the world files themselves are never written.
     */
    static class Source implements AutoCloseable {
        /**
         * input is the path the user gave (a folder or a ZIP), workspace is the extraction folder
         * or null for a folder, and root is the folder containing level.dat.
         */
        final Path input, workspace, root;
        final boolean modern;
        final WorldLayout layout;
        /**
         * When true every captured file is hashed; otherwise only files ending in .dat get a
         * checksum, which limits readDocument() to those files.
         */
        final boolean strongVerification;
        final Nbt.Doc level;
        final int version;
        /**
         * Keyed by dimension id; the TreeMap keeps ids sorted, so iteration order stays the same
         * from run to run.
         */
        final TreeMap<String, Dimension> dimensions = new TreeMap<>();
        /**
         * Lowercased player UUID to its .dat file, filled by index() from the layout's players
         * folder.
         */
        final TreeMap<String, Path> players = new TreeMap<>();
        final Map<String, Path> stats = new HashMap<>(), advancements = new HashMap<>();
        /**
         * Written by capture() and temporarily swapped out by unchanged(); write() also reads the
         * checksums from here to verify copies.
         */
        final Map<Path, Stamp> snapshot = new HashMap<>();
        final Set<Path> directorySnapshot = new HashSet<>();

        /**
         * Lowercased UUID to the player name read from usercache.json; playerName() falls back to
         * the text "UUID" when no source has an entry.
         */
        final Map<String, String> names = new HashMap<>();

        Source(Path input, Path workspace, Path root, boolean strongVerification) throws IOException {
            this.input = input;
            this.workspace = workspace;
            this.root = root;
            this.strongVerification = strongVerification;
            // The hash is taken before parsing so that the same file can be compared with the
            // checksum captured at the end of the constructor; if level.dat is rewritten in
            // between, the constructor fails.
            String levelChecksum = SafetyIO.sha256(root.resolve("level.dat"));
            level = Nbt.read(root.resolve("level.dat"));
            Nbt.Tag dv = Nbt.get(Nbt.get(level.root(), "Data"), "DataVersion");
            // The version is only accepted from an NBT int tag (type 3); a missing Data compound,
            // a missing DataVersion or another tag type all give -1, and the world is rejected.
            version = dv == null || dv.type() != 3 ? -1 : Nbt.integer(dv, -1);
            if (version < 0)
                throw new IOException("Monde trop ancien ou level.dat sans DataVersion : " + root);
            // The modern layout is detected by dimensions/minecraft/overworld. A root that has
            // both that folder and a top-level region folder is refused, because the overworld
            // would have two candidate folders.
            modern = Files.isDirectory(root.resolve("dimensions/minecraft/overworld"));
            layout = modern ? WorldLayout.MODERN : WorldLayout.CLASSIC;
            if (modern && Files.isDirectory(root.resolve("region")))
                throw new IOException("Organisation classique et moderne mélangée : " + root);
            if (Files.isDirectory(root.resolve("db")))
                throw new IOException("Bedrock n'est pas pris en charge.");

            // Built-in dimensions are registered whether or not their folders exist: add()
            // silently skips missing folders, so a world without an End simply has no END entry.
            if (modern) {
                add(OVER, root.resolve("dimensions/minecraft/overworld"), root.resolve("level.dat"));
                add(NETHER, root.resolve("dimensions/minecraft/the_nether"), root.resolve("level.dat"));
                add(END, root.resolve("dimensions/minecraft/the_end"), root.resolve("level.dat"));
            } else {
                // In the classic layout the overworld's regions live directly under the root, so
                // the root itself becomes the overworld folder and DIM-1/DIM1 hold the Nether and
                // the End.
                if (!Files.isDirectory(root.resolve("region")))
                    throw new IOException("Overworld introuvable. Sélectionnez un monde Java contenant level.dat et ses régions.");
                add(OVER, root, root.resolve("level.dat"));
                add(NETHER, root.resolve("DIM-1"), root.resolve("level.dat"));
                add(END, root.resolve("DIM1"), root.resolve("level.dat"));
                // Any other top-level DIM<number> folder, for example DIM7, stops the scan,
                // because such a folder cannot be mapped to a namespaced dimension id.
                try (Stream<Path> s = Files.list(root)) {
                    for (Path p : s.toList())
                        if (p.getFileName().toString().matches("DIM-?\\d+") && !Set.of("DIM-1", "DIM1").contains(p.getFileName().toString()))
                            throw new IOException("Dimension mod ancienne non identifiée : " + p + ". Format dimensions/namespace/id requis.");
                }
                // Looks for sibling folders named after the world plus _nether or _the_end, each
                // holding DIM-1 or DIM1. For a root named world these are world_nether/DIM-1 and
                // world_the_end/DIM1.
                Path parent = root.getParent();
                String base = root.getFileName().toString();
                for (String suffix : List.of("_nether", "_the_end")) {
                    Path packaged = parent.resolve(base + suffix), folder = packaged.resolve(suffix.equals("_nether") ? "DIM-1" : "DIM1");
                    String id = suffix.equals("_nether") ? NETHER : END;
                    // If the root already has its own DIM-1 or DIM1, a sibling copy would be a
                    // second folder for the same id, so this is an error rather than a silent
                    // choice.
                    if (Files.isDirectory(folder)) {
                        if (dimensions.containsKey(id))
                            throw new IOException("Deux dossiers pour " + id + ". Fournissez une sauvegarde sans doublons.");
                        // The sibling's own level.dat is used when present, which makes add()
                        // compare its DataVersion with the root's; otherwise the root level.dat
                        // stands in.
                        add(id, folder, Files.exists(packaged.resolve("level.dat")) ? packaged.resolve("level.dat") : root.resolve("level.dat"));
                    }
                }
            }
            // Every directory under dimensions/<namespace> that contains a region folder becomes a
            // dimension. For example dimensions/mymod/sky/deep/region gives mymod:sky/deep. In a
            // modern world this walk finds minecraft:overworld again with the same folder, which
            // add() accepts without error.
            Path dimensions = root.resolve("dimensions");
            if (Files.isDirectory(dimensions)) {
                try (Stream<Path> namespaces = Files.list(dimensions)) {
                    for (Path namespace : namespaces.toList()) {
                        if (!Files.isDirectory(namespace, LinkOption.NOFOLLOW_LINKS)) continue;
                        try (Stream<Path> walk = Files.walk(namespace)) {
                            // Symbolic links are not followed when testing each visited path as a
                            // directory, so a linked folder is not taken as a dimension.
                            for (Path folder : walk.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(p.resolve("region"))).toList()) {
                                String id = namespace.getFileName() + ":" + slash(namespace.relativize(folder));
                                // The id must be lowercase letters, digits, underscore, dot or
                                // dash, with slashes allowed after the colon; a folder with an
                                // uppercase or space character stops the scan.
                                if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                                    throw new IOException("Identifiant de dimension invalide : " + id);
                                add(id, folder, root.resolve("level.dat"));
                            }
                        }
                    }
                }
            }
            // Rejects any dimension folder nested inside another, except inside the overworld. The
            // classic overworld is the root and always contains DIM-1 and DIM1, so it is the only
            // allowed container.
            for (Dimension one : this.dimensions.values())
                for (Dimension two : this.dimensions.values())
                    if (one != two && !one.id.equals(OVER) && two.folder.startsWith(one.folder))
                        throw new IOException("Dimensions imbriquées ambiguës : " + one.id + " / " + two.id);
            // The folder names come from the layout, so classic and modern worlds are indexed with
            // the same code.
            index(root.resolve(layout.players), "dat", players);
            index(root.resolve(layout.stats), "json", stats);
            index(root.resolve(layout.advancements), "json", advancements);
            // Both the world folder and its parent are searched, and any file of 8,000,000 bytes
            // or more is skipped. Later files overwrite earlier entries for the same UUID.
            for (Path cache : List.of(root.resolve("usercache.json"), root.getParent().resolve("usercache.json")))
                if (Files.isRegularFile(cache) && Files.size(cache) < 8_000_000)
                    try {
                        // readString decodes UTF-8 and throws MalformedInputException on invalid
                        // bytes; that case is caught below and the cache is ignored rather than
                        // failing the load.
                        String text = Files.readString(cache);
                        // Matches each innermost {...} block without nested braces, then searches
                        // it separately for a uuid and a name. The order of the two keys inside a
                        // block therefore does not matter.
                        Matcher block = Pattern.compile("\\{[^{}]*\\}").matcher(text);
                        while (block.find()) {
                            String item = block.group();
                            Matcher idMatch = Pattern.compile("\"uuid\"\\s*:\\s*\"(" + UUID_PATTERN + ")\"").matcher(item);
                            Matcher nameMatch = Pattern.compile("\"name\"\\s*:\\s*\"([A-Za-z0-9_]{1,32})\"").matcher(item);
                            // Only blocks with both a well-formed UUID and a name of 1 to 32 word
                            // characters are kept; the UUID is lowercased to match the player
                            // index keys.
                            if (idMatch.find() && nameMatch.find())
                                names.put(idMatch.group(1).toLowerCase(Locale.ROOT), nameMatch.group(1));
                        }
                    } catch (MalformedInputException ignored) {
                    }
            // The root is captured first; dimensions that live outside it, the sibling
            // _nether/_the_end folders, are captured through their parent, which also covers the
            // sibling level.dat.
            capture(root);
            for (Dimension dimension : this.dimensions.values())
                if (!dimension.folder.startsWith(root)) capture(dimension.folder.getParent());
            // capture() always hashes .dat files, so the root level.dat has a checksum here; a
            // mismatch with the hash taken at the start means the file changed during analysis.
            if (!levelChecksum.equals(snapshot.get(root.resolve("level.dat")).checksum))
                throw new IOException("level.dat a changé pendant l'analyse.");
        }

        /**
         * Records every file named <uuid>.<extension> in dir under its lowercased UUID. Files with
         * other names are ignored, and a missing or linked folder leaves target empty.
         */
        void index(Path dir, String extension, Map<String, Path> target) throws IOException {
            if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
            try (Stream<Path> s = Files.list(dir)) {
                for (Path file : s.toList()) {
                    SafetyIO.cancelled();
                    String name = file.getFileName().toString();
                    // The extension is inserted into the regex unescaped, but the dot before it is
                    // escaped, so "dat" matches names like 0123…cdef.dat.
                    if (!name.matches(UUID_PATTERN + "\\." + extension)) continue;
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                        throw new IOException("Profil non régulier : " + file);
                    // Strips the extension and its dot. For a name of 36 UUID characters plus
                    // ".json", length minus 4 minus 1 leaves the 36 characters.
                    String id = name.substring(0, name.length() - extension.length() - 1).toLowerCase(Locale.ROOT);
                    // On a case-sensitive file system two files can differ only in letter case;
                    // after lowercasing they collide, and that is refused rather than picking one.
                    if (target.putIfAbsent(id, file) != null)
                        throw new IOException("UUID dupliqué par la casse : " + id);
                }
            }
        }

        /**
         * Registers a dimension if its folder exists. Registering the same id again with the same
         * folder is a no-op, but with a different folder it throws. A separate level file must
         * match the root's DataVersion.
         */
        void add(String id, Path folder, Path levelFile) throws IOException {
            if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return;
            // putIfAbsent keeps the first registration, so a later call with the same folder
            // leaves the stored levelFile unchanged.
            Dimension previous = dimensions.putIfAbsent(id, new Dimension(id, folder, levelFile));
            if (previous != null && !previous.folder.equals(folder))
                throw new IOException("Dimension dupliquée : " + id);
            // The extra level.dat is parsed only to compare versions. A missing or non-int
            // DataVersion reads as -1, which never equals the accepted root version, so such a
            // file always fails.
            if (!levelFile.equals(root.resolve("level.dat"))) {
                Nbt.Tag own = Nbt.get(Nbt.get(Nbt.read(levelFile).root(), "Data"), "DataVersion");
                int ownVersion = own == null || own.type() != 3 ? -1 : Nbt.integer(own, -1);
                if (ownVersion != version)
                    throw new IOException("Version différente dans le dossier séparé de " + id + " : " + ownVersion + " / " + version);
            }
        }

        /**
         * Walks dir and adds every directory to directorySnapshot and every file except
         * session.lock to snapshot. Throws if a non-regular file appears or a file's attributes
         * differ after hashing. Called with a fresh path registry for each walk.
         */
        void capture(Path dir) throws IOException {
            SafetyIO.PathRegistry paths = new SafetyIO.PathRegistry();
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes a) throws IOException {
                    SafetyIO.cancelled();
                    SafetyIO.plain(p, a);
                    directorySnapshot.add(p);
                    // The walked root itself is not registered as a relative path; everything
                    // below it is, with '/' separators.
                    if (!p.equals(dir)) paths.add(slash(dir.relativize(p)), true);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes a) throws IOException {
                    SafetyIO.cancelled();
                    SafetyIO.plain(file, a);
                    paths.add(slash(dir.relativize(file)), false);
                    // The path is registered before this check, so a special file is refused even
                    // when its name is ordinary.
                    if (!a.isRegularFile()) throw new IOException("Fichier non régulier : " + file);
                    // session.lock is kept out of the snapshot, so its changes never make
                    // unchanged() fail.
                    if (!file.getFileName().toString().equals("session.lock")) {
                        // Only .dat files, or every file in strong mode, are hashed; other files
                        // are tracked by size, time and file key alone.
                        String checksum = strongVerification || file.getFileName().toString().endsWith(".dat")
                                ? SafetyIO.sha256(file) : null;
                        // Attributes are read again after hashing without following links; if
                        // size, time or file key moved, the hash may mix two versions of the file,
                        // so the scan stops.
                        BasicFileAttributes after = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                        if (a.size() != after.size() || !a.lastModifiedTime().equals(after.lastModifiedTime())
                                || !Objects.equals(a.fileKey(), after.fileKey()))
                            throw new IOException("La source change pendant l'analyse : " + file);
                        snapshot.put(file, new Stamp(a.size(), a.lastModifiedTime(), a.fileKey(), checksum));
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        /**
         * Captures the source again and compares it with the stored snapshot. It throws if a
         * dimension folder is gone, any stamp differs, or the set of directories changed. The
         * stored snapshot is put back whatever the result.
         */
        void unchanged() throws IOException {
            for (Dimension dimension : dimensions.values())
                if (!Files.isDirectory(dimension.folder, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Dimension supprimée ou remplacée : " + dimension.id);
            // Copies are taken because capture() fills the live maps; clearing them first means a
            // file deleted since analysis is missing from the new map and the comparison fails.
            var before = new HashMap<>(snapshot);
            var tree = new HashSet<>(directorySnapshot);
            snapshot.clear();
            directorySnapshot.clear();
            try {
                capture(root);
                for (Dimension dimension : dimensions.values())
                    if (!dimension.folder.startsWith(root)) capture(dimension.folder.getParent());
                if (!snapshot.equals(before) || !directorySnapshot.equals(tree))
                    throw new IOException("La source a changé depuis l'analyse. Arrêtez le serveur puis relancez l'analyse.");
            } finally {
                // Restored in finally so that readDocument() and write() keep working from the
                // original analysis even after a failed check.
                snapshot.clear();
                snapshot.putAll(before);
                directorySnapshot.clear();
                directorySnapshot.addAll(tree);
            }
        }

        /**
         * Only files with a recorded checksum can be read this way, meaning .dat files or any file
         * in strong mode; the checksum is handed to Nbt.read along with the path.
         */
        Nbt.Doc readDocument(Path file) throws IOException {
            Stamp value = snapshot.get(file);
            if (value == null || value.checksum == null)
                throw new IOException("NBT absent de l'analyse : " + file);
            return Nbt.read(file, value.checksum);
        }

        @Override
        public void close() throws IOException {
            // Only the extraction folder is deleted; for a folder input workspace is null and
            // nothing is removed.
            if (workspace != null) delete(workspace);
        }
    }

    /**
     * Same as the three-argument form with strong verification off, so only .dat files get
     * checksums.
     */
    static Source load(Path input, Consumer<String> log) throws IOException {
        return load(input, log, false);
    }

    /**
     * Resolves the input, extracts it to a new temporary folder if it is a ZIP, and requires
     * exactly one world root inside. On any failure the temporary folder is deleted before the
     * exception is rethrown.
     */
    static Source load(Path input, Consumer<String> log, boolean strongVerification) throws IOException {
        SafetyIO.cancelled();
        // toRealPath resolves links and fails if the input does not exist, so later containment
        // checks in safeOutput compare real paths.
        Path real = input.toRealPath();
        Path work = null;
        try {
            Path scan = real;
            // A regular file is only accepted with a .zip name in any case, such as SAVE.ZIP.
            if (Files.isRegularFile(real)) {
                if (!real.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    throw new IOException("Fournissez un dossier ou une archive ZIP.");
                // The workspace is resolved to its real path so that the Source's workspace and
                // root are consistent with the real paths used elsewhere.
                work = Files.createTempDirectory("worldweaver-input-").toRealPath();
                log.accept("Extraction sécurisée de " + real.getFileName());
                extract(real, work);
                scan = work;
            }

            List<Path> found = new ArrayList<>();
            // The walk is limited to 128 levels. A level.dat counts as a world root only when its
            // folder also has a region folder or the modern overworld folder.
            try (Stream<Path> walk = Files.walk(scan, 128)) {
                for (var it = walk.iterator(); it.hasNext(); ) {
                    SafetyIO.cancelled();
                    Path file = it.next();
                    if (file.getFileName().toString().equals("level.dat") && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        Path parent = file.getParent();
                        if (Files.isDirectory(parent.resolve("region")) || Files.isDirectory(parent.resolve("dimensions/minecraft/overworld")))
                            found.add(parent);
                    }
                }
            }
            // Zero roots and several roots are both refused; a ZIP holding two servers has to be
            // split by the user.
            if (found.size() != 1)
                throw new IOException("Attendu : un Overworld, trouvé : " + found.size()
                        + ". Sélectionnez son dossier (avec ses dossiers _nether/_the_end à côté), ou un ZIP contenant un seul serveur.");
            Source source = new Source(real, work, found.get(0), strongVerification);
            log.accept(source.root.getFileName() + " : " + source.dimensions.size()
                    + " dimensions, " + source.players.size() + " joueurs, DataVersion " + source.version);
            return source;
        } catch (IOException | RuntimeException failure) {
            // work is set only after the temporary folder exists, so a failure before extraction
            // has nothing to remove; a cleanup failure is attached to the original exception
            // instead of replacing it.
            if (work != null) {
                try {
                    delete(work);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            throw failure;
        }
    }

    /**
     * Default limits: 256L << 30 is 274,877,906,944 bytes (256 GiB) of extracted data and
     * 2,000,000 entries.
     */
    static void extract(Path zip, Path target) throws IOException {
        extract(zip, target, 256L << 30, 2_000_000);
    }

    /**
     * Checks the archive structure from its central index, then streams the entries into an empty
     * target folder. Byte and entry limits, path containment, case-insensitive duplicate names and
     * the final entry count are all enforced.
     */
    static void extract(Path zip, Path target, long maxBytes, int maxEntries) throws IOException {
        SafetyIO.cancelled();
        if (maxBytes < 0 || maxEntries < 0) throw new IOException("Limites ZIP invalides.");
        // The central index is read first, so an archive whose entry count already exceeds the
        // limit is refused before anything is written.
        long expectedEntries = validateZipContainer(zip);
        if (expectedEntries > maxEntries) throw new IOException("ZIP : trop de fichiers.");
        Files.createDirectories(target);
        Path root = target.toRealPath();
        // The folder must be empty, so CREATE_NEW below can only fail on duplicates within the
        // archive and nothing already there is overwritten.
        try (Stream<Path> existing = Files.list(root)) {
            if (existing.findAny().isPresent())
                throw new IOException("Le dossier d'extraction doit être vide.");
        }
        long total = 0;
        int count = 0;
        Set<String> names = new HashSet<>();
        SafetyIO.PathRegistry paths = new SafetyIO.PathRegistry();
        // IBM437 is the ZIP default for names without the UTF-8 flag; ZipInputStream still decodes
        // names flagged as UTF-8 as UTF-8.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip), Charset.forName("IBM437"))) {
            ZipEntry zipEntry;
            byte[] buffer = new byte[131072];
            while ((zipEntry = in.getNextEntry()) != null) {
                SafetyIO.cancelled();
                // Counted while streaming as well, since the streaming reader walks local headers
                // and may see entries that the central index does not list.
                if (++count > maxEntries) throw new IOException("ZIP : trop de fichiers.");
                String archivePath = SafetyIO.archiveName(zipEntry.getName(), zipEntry.isDirectory());
                paths.add(archivePath, zipEntry.isDirectory());
                // After normalising, a name such as ../x would leave root and is refused. Names
                // are also compared lowercased, so A.txt and a.txt cannot both be extracted.
                Path entry = root.resolve(archivePath).normalize();
                if (!entry.startsWith(root) || !names.add(slash(root.relativize(entry)).toLowerCase(Locale.ROOT)))
                    throw new IOException("Chemin ZIP dupliqué ou invalide : " + archivePath);
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(entry);
                    // A directory entry normally has no data, but whatever it holds is drained and
                    // still counted toward the byte limit.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        SafetyIO.cancelled();
                        total += n;
                        if (total > maxBytes) throw new IOException("ZIP : limite d'extraction dépassée.");
                    }
                    continue;
                }
                Files.createDirectories(entry.getParent());
                // CREATE_NEW fails if the file already exists. Each chunk is counted before it is
                // written, so output stops at the first chunk that would pass maxBytes.
                try (OutputStream out = Files.newOutputStream(entry, StandardOpenOption.CREATE_NEW)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        SafetyIO.cancelled();
                        total += n;
                        if (total > maxBytes) throw new IOException("ZIP : limite d'extraction dépassée.");
                        out.write(buffer, 0, n);
                    }
                }
            }
            // The count from the central index must match what the streaming pass saw; a
            // difference means the local headers and the index describe different content.
            if (expectedEntries >= 0 && count != expectedEntries)
                throw new IOException("ZIP : nombre d'entrées incohérent ou données locales manquantes.");
        }
    }

    /**
     * Reads a little-endian unsigned integer of the given width from a byte array. Each byte is
     * masked to 0..255 before shifting; for example bytes 0x34 0x12 give 0x1234 = 4660.
     */
    static long zipUnsigned(byte[] value, int offset, int bytes) {
        long result = 0;
        for (int i = 0; i < bytes; i++) result |= ((long) value[offset + i] & 0xff) << (8 * i);
        return result;
    }

    /**
     * Little-endian read from the file. For 8 bytes a set top bit makes the long negative, which
     * would break offset arithmetic, so that value is refused.
     */
    static long zipRead(RandomAccessFile in, int bytes) throws IOException {
        long result = 0;
        for (int i = 0; i < bytes; i++) result |= (long) in.readUnsignedByte() << (8 * i);
        if (bytes == 8 && result < 0) throw new IOException("Valeur ZIP64 hors limites.");
        return result;
    }

    /**
     * Parses the end record, the optional ZIP64 records, then each central entry together with its
     * local header and optional data descriptor. Returns the entry count only when all of them
     * agree and every entry stays inside the archive.
     */
    static long validateZipContainer(Path zip) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(zip.toFile(), "r")) {
            long size = in.length();
            if (size < 22) throw new IOException("ZIP tronqué ou invalide.");
            // The end record is 22 bytes plus a comment of at most 65,535 bytes, so it must lie
            // within the last 65,557 bytes of the file.
            byte[] tail = new byte[(int) Math.min(size, 22 + 65_535L)];
            in.seek(size - tail.length);
            in.readFully(tail);
            // Scans backward for the end-record signature and accepts a position only if its
            // comment length field makes the record end exactly at the end of the file, which
            // rejects signature bytes that happen to appear inside the comment.
            int eocd = tail.length - 22;
            while (eocd >= 0) {
                if (tail[eocd] == 0x50 && tail[eocd + 1] == 0x4b && tail[eocd + 2] == 5 && tail[eocd + 3] == 6
                        && eocd + 22 + (tail[eocd + 20] & 0xff | ((tail[eocd + 21] & 0xff) << 8)) == tail.length) break;
                eocd--;
            }
            if (eocd < 0) throw new IOException("Fin du ZIP absente ou archive tronquée.");
            // Fields at offsets 4 and 6 are the disk numbers; anything other than 0 means a split
            // archive.
            if (zipUnsigned(tail, eocd + 4, 2) != 0 || zipUnsigned(tail, eocd + 6, 2) != 0)
                throw new IOException("ZIP multipart non pris en charge.");
            // Offset 10 is the total entry count, 8 the count on this disk, 12 the central index
            // size and 16 its start offset; directoryEnd is where the end record starts in the
            // file.
            long totalEntries = zipUnsigned(tail, eocd + 10, 2);
            long entries = zipUnsigned(tail, eocd + 8, 2);
            long directorySize = zipUnsigned(tail, eocd + 12, 4);
            long directoryOffset = zipUnsigned(tail, eocd + 16, 4);
            long directoryEnd = size - tail.length + eocd;
            // A field saturated at 0xFFFF or 0xFFFFFFFF means the real value is stored in the
            // ZIP64 end record, located through the 20-byte locator just before the classic end
            // record.
            if (totalEntries == 65535 || entries == 65535 || directorySize == 4294967295L || directoryOffset == 4294967295L) {
                long locator = directoryEnd - 20;
                if (locator < 0) throw new IOException("Localisateur ZIP64 absent.");
                in.seek(locator);
                // The locator must carry its signature and name disk 0; its 8-byte field gives the
                // ZIP64 end record position.
                if (zipRead(in, 4) != 0x07064b50 || zipRead(in, 4) != 0)
                    throw new IOException("Localisateur ZIP64 invalide.");
                long eocd64 = zipRead(in, 8);
                // The locator must report one disk in total, and the ZIP64 end record needs at
                // least 56 bytes before the locator.
                if (zipRead(in, 4) != 1 || eocd64 > locator - 56) throw new IOException("ZIP64 multipart ou position invalide.");
                in.seek(eocd64);
                if (zipRead(in, 4) != 0x06064b50) throw new IOException("En-tête ZIP64 absent.");
                long fixedSize = zipRead(in, 8);
                // The size field counts the bytes after its own 12-byte prefix, so it must equal
                // the distance to the locator exactly; a gap or overlap is refused.
                if (fixedSize < 44 || fixedSize != locator - eocd64 - 12) throw new IOException("En-tête ZIP64 tronqué.");
                // Skips the two 2-byte version fields; the disk numbers that follow must both be
                // 0.
                in.skipBytes(4);
                if (zipRead(in, 4) != 0 || zipRead(in, 4) != 0)
                    throw new IOException("ZIP64 multipart.");
                long diskRecords = zipRead(in, 8), totalRecords = zipRead(in, 8), zipCentralSize = zipRead(in, 8), zipCentralOffset = zipRead(in, 8);
                // Classic fields that were not saturated must still match their 64-bit
                // counterparts, so the two end records cannot disagree.
                if (diskRecords != totalRecords || (totalEntries != 65535 && totalEntries != totalRecords)
                        || (entries != 65535 && entries != diskRecords)
                        || (directorySize != 4294967295L && directorySize != zipCentralSize)
                        || (directoryOffset != 4294967295L && directoryOffset != zipCentralOffset))
                    throw new IOException("Métadonnées ZIP64 incohérentes.");
                // From here on the 64-bit values apply, and the central index has to end where the
                // ZIP64 end record begins.
                totalEntries = totalRecords;
                entries = diskRecords;
                directorySize = zipCentralSize;
                directoryOffset = zipCentralOffset;
                directoryEnd = eocd64;
            }
            // The index must end where its end record starts, and each central entry is at least
            // 46 bytes. For example a 460-byte index can list at most 10 entries, and an empty
            // archive must have an empty index.
            if (totalEntries != entries || directoryOffset > directoryEnd || directorySize != directoryEnd - directoryOffset
                    || totalEntries > directorySize / 46 || (totalEntries == 0 && directorySize != 0))
                throw new IOException("Index central ZIP incohérent.");
            // cursor walks the central entries in order; each one's total length decides where the
            // next begins.
            long cursor = directoryOffset;
            byte[] central = new byte[46];
            byte[] local = new byte[30];
            for (long index = 0; index < totalEntries; index++) {
                SafetyIO.cancelled();
                // The fixed 46-byte part must fit before the end of the index.
                if (cursor > directoryEnd - 46) throw new IOException("Index central ZIP tronqué.");
                in.seek(cursor);
                in.readFully(central);
                if (zipUnsigned(central, 0, 4) != 0x02014b50)
                    throw new IOException("Entrée centrale ZIP invalide.");
                // Name length at offset 28, extra at 30 and comment at 32 give the full entry
                // length.
                int nameLength = (int) zipUnsigned(central, 28, 2), extraLength = (int) zipUnsigned(central, 30, 2);
                long next = cursor + 46 + nameLength + extraLength + zipUnsigned(central, 32, 2);
                if (next > directoryEnd)
                    throw new IOException("Entrée centrale ZIP tronquée.");
                // Offset 34 is the disk on which the entry starts, which must be 0.
                if (zipUnsigned(central, 34, 2) != 0)
                    throw new IOException("Entrée ZIP multipart.");
                // The upper 16 bits of the external attributes hold the Unix mode; its file-type
                // bits must be absent (0), a regular file (0x8000) or a directory (0x4000), so
                // links and device files are refused.
                long mode = zipUnsigned(central, 38, 4) >>> 16 & 0xf000;
                if (!Set.of(0L, 32768L, 16384L).contains(mode))
                    throw new IOException("Lien ou fichier spécial interdit dans le ZIP.");
                byte[] name = new byte[nameLength];
                in.readFully(name);
                // Offset 42 is the local header position, 20 the compressed size, 24 the
                // uncompressed size.
                long offset = zipUnsigned(central, 42, 4), compressed = zipUnsigned(central, 20, 4), uncompressed = zipUnsigned(central, 24, 4);
                // directory64 marks that a size came from the ZIP64 field; it later widens the
                // data descriptor sizes to 8 bytes.
                boolean directory64 = compressed == 4294967295L || uncompressed == 4294967295L;
                // The extra data directly follows the name, so it is read only here; other entries
                // skip it because the next entry is reached by seeking.
                if (offset == 4294967295L || directory64) {
                    byte[] extra = new byte[extraLength];
                    in.readFully(extra);
                    boolean found = false;
                    // Walks the extra field's id/length blocks until it finds id 1, the ZIP64
                    // block; a block longer than the remaining bytes is refused.
                    for (int extraOffset = 0; extraOffset + 4 <= extra.length; ) {
                        int id = (int) zipUnsigned(extra, extraOffset, 2), length = (int) zipUnsigned(extra, extraOffset + 2, 2);
                        extraOffset += 4;
                        if (extraOffset + length > extra.length) throw new IOException("Champ ZIP64 tronqué.");
                        if (id == 1) {
                            found = true;
                            int pos = extraOffset;
                            // Only saturated values are present in the ZIP64 block, in the order
                            // uncompressed, compressed, offset. For example, if only offset is
                            // 0xFFFFFFFF, the block's first 8 bytes are the offset.
                            long[] values = {uncompressed, compressed, offset};
                            for (int i = 0; i < 3; i++)
                                if (values[i] == 4294967295L) {
                                    if (pos + 8 > extraOffset + length) throw new IOException("Valeur ZIP64 absente.");
                                    values[i] = zipUnsigned(extra, pos, 8);
                                    if (values[i] < 0) throw new IOException("Valeur ZIP64 hors limites.");
                                    pos += 8;
                                }
                            uncompressed = values[0];
                            compressed = values[1];
                            offset = values[2];
                            break;
                        }
                        extraOffset += length;
                    }
                    if (!found) throw new IOException("Champ ZIP64 absent.");
                }
                // The 30-byte local header has to lie before the central index.
                if (offset > directoryOffset - 30) throw new IOException("En-tête local ZIP invalide.");
                in.seek(offset);
                in.readFully(local);
                int localNameLength = (int) zipUnsigned(local, 26, 2), localExtraLength = (int) zipUnsigned(local, 28, 2);
                // Local and central headers must agree on signature, name length, flags (offset 6
                // versus 8) and compression method (offset 8 versus 10), and the local name and
                // extra data must stay before the index.
                if (zipUnsigned(local, 0, 4) != 0x04034b50 || localNameLength != nameLength
                        || offset + 30 + localNameLength + localExtraLength > directoryOffset
                        || zipUnsigned(local, 6, 2) != zipUnsigned(central, 8, 2)
                        || zipUnsigned(local, 8, 2) != zipUnsigned(central, 10, 2))
                    throw new IOException("Index et en-têtes ZIP incohérents.");
                byte[] localName = new byte[localNameLength];
                in.readFully(localName);
                // Names are compared as raw bytes, so no charset can make two different byte
                // sequences match.
                if (!Arrays.equals(name, localName)) throw new IOException("Noms ZIP incohérents.");
                long dataOffset = offset + 30 + localNameLength + localExtraLength;
                // Compressed data must end at or before the central index, written as a
                // subtraction so large values cannot overflow.
                if (compressed > directoryOffset - dataOffset) throw new IOException("Données ZIP hors limites.");
                long centralCrc = zipUnsigned(central, 16, 4);
                // Flag bit 3 clear means the local header holds CRC and sizes, which must match
                // the index unless a size is saturated and given elsewhere; when set, they are
                // read from the descriptor after the data.
                if ((zipUnsigned(central, 8, 2) & 8) == 0) {
                    long localCompressed = zipUnsigned(local, 18, 4), localUncompressed = zipUnsigned(local, 22, 4);
                    if (zipUnsigned(local, 14, 4) != centralCrc
                            || (localCompressed != 4294967295L && localCompressed != compressed)
                            || (localUncompressed != 4294967295L && localUncompressed != uncompressed))
                        throw new IOException("Tailles ou CRC index ZIP incohérents.");
                } else {
                    // The descriptor needs at least 12 bytes before the central index: CRC plus
                    // two 4-byte sizes.
                    long dataEnd = dataOffset + compressed;
                    if (dataEnd > directoryOffset - 12) throw new IOException("Descripteur ZIP absent.");
                    in.seek(dataEnd);
                    // The descriptor signature is optional; if present it is skipped and the CRC
                    // read next.
                    long first = zipRead(in, 4);
                    if (first == 0x08074b50) {
                        if (in.getFilePointer() > directoryOffset - 12) throw new IOException("Descripteur ZIP tronqué.");
                        first = zipRead(in, 4);
                    }
                    // Sizes in the descriptor are 8 bytes wide whenever ZIP64 sizes are involved
                    // in the central or local header, otherwise 4.
                    int width = directory64 || zipUnsigned(local, 18, 4) == 4294967295L || zipUnsigned(local, 22, 4) == 4294967295L ? 8 : 4;
                    // Both sizes must fit before the central index, and the CRC and sizes must
                    // match the central entry.
                    if (in.getFilePointer() > directoryOffset - 2L * width || first != centralCrc
                            || zipRead(in, width) != compressed || zipRead(in, width) != uncompressed)
                        throw new IOException("Descripteur et index ZIP incohérents.");
                }
                cursor = next;
            }
            // After the last entry the cursor must land exactly on the index end, so trailing
            // bytes inside the index are refused.
            if (cursor != directoryEnd) throw new IOException("Taille de l'index ZIP incohérente.");
            return totalEntries;
        }
    }

    /**
     * The user's choices for one merge. Built with defaults from the sources, then edited by the
     * caller and copied through frozen() before use. Values in the maps are indexes into sources.
     */
    static class Plan {
        final Source[] sources;
        /**
         * dimensions and players map each id to the index of the source chosen for it;
         * enderPlayers optionally gives a player's Ender chest a source of its own.
         */
        final TreeMap<String, Integer> dimensions = new TreeMap<>(), players = new TreeMap<>();
        final TreeMap<String, Integer> enderPlayers = new TreeMap<>();
        /**
         * A Deflater level; prepare() accepts only 1, 6 or 9.
         */
        int compression = Deflater.BEST_SPEED;
        /**
         * When true, only the inventory part of a player file is taken from the chosen source and
         * the rest of the profile comes from the base world when it has that player.
         */
        boolean inventoryOnly = true;
        /**
         * When true, the Nether and End are written as separate name_nether and name_the_end
         * folders, each with its own level.dat; this is allowed only for classic sources.
         */
        boolean bukkit = false;
        String name = "world";

        /**
         * Requires at least two distinct, non-null sources that share DataVersion and layout. Each
         * dimension and player defaults to the first source that has it.
         */
        Plan(Source... sources) throws IOException {
            if (sources == null || sources.length < 2)
                throw new IOException("Ajoutez au moins deux mondes.");
            // The array is cloned, so later changes to the caller's array do not alter the plan.
            this.sources = sources.clone();
            var roots = new HashSet<Path>();
            var inputs = new HashSet<Path>();
            for (int index = 0; index < this.sources.length; index++) {
                Source source = this.sources[index];
                if (source == null) throw new IOException("Source nulle : " + (index + 1));
                // Two Source objects for the same root or the same input path are refused.
                if (!roots.add(source.root) || !inputs.add(source.input))
                    throw new IOException("Monde fourni plusieurs fois : " + source.input);
                if (source.version != this.sources[0].version || source.modern != this.sources[0].modern)
                    throw new IOException("Version incompatible pour le monde " + (index + 1)
                            + " : DataVersion " + source.version + " / " + this.sources[0].version
                            + ". Mettez toutes les copies à la même version Minecraft avant la fusion.");
            }
            // Iterating from the last source to the first lets earlier sources overwrite later
            // ones. If source 0 has overworld and nether and source 1 has overworld and end, the
            // result is overworld=0, nether=0, end=1.
            for (int index = this.sources.length - 1; index >= 0; index--) {
                for (String dimension : this.sources[index].dimensions.keySet())
                    dimensions.put(dimension, index);
                for (String player : this.sources[index].players.keySet())
                    players.put(player, index);
            }
        }

        /**
         * Index of the source supplying the overworld; unboxing fails if OVER is missing, which
         * prepare() checks before calling it.
         */
        int base() {
            return dimensions.get(OVER);
        }

        /**
         * Memo tables for playerName() and available(); entries are computed once per id and never
         * refreshed.
         */
        final Map<String, String> cachedNames = new HashMap<>();
        final Map<String, String> dimensionAvailability = new HashMap<>();
        final Map<String, String> playerAvailability = new HashMap<>();

        /**
         * Label such as "Monde 2 · parent/world" for status messages; a folder input gets its
         * parent's name in front, a ZIP only its file name.
         */
        String sourceName(int index) {
            Path value = sources[index].input;
            String name = value.getFileName() == null ? value.toString() : value.getFileName().toString();
            if (Files.isDirectory(value) && value.getParent() != null && value.getParent().getFileName() != null)
                name = value.getParent().getFileName() + "/" + name;
            return "Monde " + (index + 1) + " · " + name;
        }

        /**
         * Returns the first source's cached name for the UUID, in source order, or the literal
         * "UUID" when no source knows it.
         */
        String playerName(String id) {
            return cachedNames.computeIfAbsent(id, key -> {
                for (Source source : sources)
                    if (source.names.containsKey(key)) return source.names.get(key);
                return "UUID";
            });
        }

        /**
         * Comma-separated 1-based numbers of the sources containing id, for example "1, 3";
         * separate memo tables keep dimension and player ids from sharing results.
         */
        String available(String id, boolean dimension) {
            return (dimension ? dimensionAvailability : playerAvailability).computeIfAbsent(id, value -> {
                var found = new StringJoiner(", ");
                for (int index = 0; index < sources.length; index++)
                    if (dimension ? sources[index].dimensions.containsKey(value) : sources[index].players.containsKey(value))
                        found.add(Integer.toString(index + 1));
                return found.toString();
            });
        }

        /**
         * Builds a new Plan from the same sources, then replaces the default choices with this
         * plan's maps and settings, so prepare() and merge() work on a copy that later edits
         * cannot reach.
         */
        Plan frozen() throws IOException {
            Plan value = new Plan(sources);
            value.dimensions.clear();
            value.dimensions.putAll(dimensions);
            value.players.clear();
            value.players.putAll(players);
            // enderPlayers is empty after construction, so putAll gives an exact copy.
            value.enderPlayers.putAll(enderPlayers);
            value.compression = compression;
            value.name = name;
            value.bukkit = bukkit;
            value.inventoryOnly = inventoryOnly;
            return value;
        }
    }

    /**
     * Supplier of archive bytes that are only produced when write() needs them.
     */
    interface Generated {
        byte[] bytes() throws IOException;
    }

    /**
     * One archive entry. Exactly one source is normally set: path for a file copied from disk,
     * bytes for fixed content, or generated for content built on demand, whose size is given by
     * estimate.
     */
    record Entry(Path path, byte[] bytes, Generated generated, long estimate) {
        Entry(Path path, byte[] bytes) {
            this(path, bytes, null, 0);
        }

        /**
         * For a generated entry the estimate stands in, so the total in Export is approximate.
         */
        long size() throws IOException {
            return path != null ? Files.size(path) : bytes != null ? bytes.length : estimate;
        }

        /**
         * generated.bytes() is called each time, so content is rebuilt and its source files read
         * again on every call.
         */
        byte[] materialize() throws IOException {
            return bytes != null ? bytes : generated.bytes();
        }
    }

    /**
     * Adds entries for everything under root, with names prefixed by prefix. Directories get a
     * trailing '/', include is tested on the path relative to root, and lock and backup files are
     * left out. Does nothing if root is not a directory.
     */
    static void putTree(Map<String, Entry> entries, Path root, String prefix, Predicate<Path> include) throws IOException {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.toList()) {
                SafetyIO.cancelled();
                // A link anywhere in the tree stops the export instead of being followed or
                // skipped.
                if (Files.isSymbolicLink(path)) throw new IOException("Lien interdit : " + path);
                if (path.equals(root)) continue;
                Path relative = root.relativize(path);
                // Directories that pass include become empty entries whose names end with '/'.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    if (include.test(relative)) entries.put(SafetyIO.archiveName(prefix + slash(relative), true) + "/", new Entry(null, new byte[0]));
                    continue;
                }
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Fichier non régulier : " + path);
                String name = path.getFileName().toString();
                // session.lock, uid.dat and any name ending in .dat_old are never exported.
                if (name.equals("session.lock") || name.equals("uid.dat") || name.equals("level.dat_old")
                        || name.endsWith(".dat_old")) continue;
                // Files are stored by path, so their bytes are read only during write().
                if (include.test(relative))
                    entries.put(SafetyIO.archiveName(prefix + slash(relative), false), new Entry(path, null));
            }
        }
    }

    /**
     * True for top-level names that belong to a dimension rather than to the world as a whole;
     * prepare() uses it to keep these out of the base world copy.
     */
    static boolean isDimensionRoot(String name) {
        return Set.of("region", "entities", "poi", "data", "DIM-1", "DIM1", "dimensions").contains(name)
                || name.matches("DIM-?\\d+");
    }

    /**
     * Archive folder for a dimension. With name "world": classic overworld gives "world/", classic
     * Nether "world/DIM-1/", Bukkit Nether "world_nether/DIM-1/", and mymod:sky
     * "world/dimensions/mymod/sky/".
     */
    static String dimensionPath(Plan plan, String id) {
        // The layout follows the first source; the Plan constructor ensures all sources share it.
        if (id.equals(OVER)) return plan.sources[0].modern ? plan.name + "/dimensions/minecraft/overworld/" : plan.name + "/";
        if (plan.bukkit && (id.equals(NETHER) || id.equals(END)))
            return plan.name + (id.equals(NETHER) ? "_nether/DIM-1/" : "_the_end/DIM1/");
        if (!plan.sources[0].modern && id.equals(NETHER)) return plan.name + "/DIM-1/";
        if (!plan.sources[0].modern && id.equals(END)) return plan.name + "/DIM1/";
        // Any other dimension, or a built-in one in the modern layout, goes under
        // dimensions/<namespace>/<path>.
        return plan.name + "/dimensions/" + id.replace(':', '/') + "/";
    }

    /**
     * Reads the root level.dat through readDocument, so it is parsed together with the checksum
     * recorded during analysis.
     */
    static Nbt.Doc freshLevel(Source source) throws IOException {
        return source.readDocument(source.root.resolve("level.dat"));
    }

    /**
     * Fixed notes shown to the user and written to the notes file. Only the player profile
     * sentence depends on the plan, through inventoryOnly.
     */
    static List<String> warnings(Plan plan) {
        return List.of("Arrêter les serveurs avant l'export. Les sources sont uniquement lues.",
                "Chaque dimension est conservée entière : aucun assemblage de chunks dans la même dimension.",
                "Réglages globaux, cartes, scoreboard et datapacks proviennent de l'Overworld choisi. Les identifiants de cartes des autres mondes ne sont pas remappés.",
                "Graines différentes : les nouveaux chunks peuvent former des bordures. Vérifier les datapacks/mods nécessaires aux dimensions choisies.",
                plan.inventoryOnly
                        ? "Inventaire, armure, seconde main, coffre de l'Ender et emplacement sélectionné : source du joueur. Le coffre de l’Ender peut avoir une source indépendante. Position, XP, santé, statistiques et progrès : source de l'Overworld si le joueur y existe, sinon source du joueur."
                        : "Profil complet : inventaire, coffre de l'Ender, position, XP, santé, statistiques et progrès proviennent de la source choisie. Vérifier la sécurité des positions dans les dimensions remplacées.",
                "Les plugins (économie, permissions, inventaires par monde), leurs bases de données et la configuration du serveur ne sont pas fusionnés.");
    }

    /**
     * Runs the full merge. The destination is checked before prepare() and again after its parent
     * folders are created, because creating them can change how the path resolves; any difference
     * stops the export.
     */
    static void merge(Plan requested, Path output, Consumer<String> status, Consumer<Integer> progress) throws IOException {
        SafetyIO.cancelled();
        // Freezing here means the plan passed to prepare() and write() cannot change while they
        // run.
        Plan plan = requested.frozen();
        Path safe = safeOutput(plan, output);
        Export prepared = prepare(plan, status);
        Files.createDirectories(safe.getParent());
        if (!safeOutput(plan, safe).equals(safe)) throw new IOException("La destination a changé.");
        write(plan, prepared, safe, status, progress);
    }

    /**
     * The entries to write, sorted by archive path, and the sum of their sizes used as the
     * progress denominator.
     */
    record Export(Map<String, Entry> entries, long estimatedBytes) {
    }

    /**
     * Checks the plan, re-checks every source against its snapshot, and builds all archive
     * entries: the base world files, each chosen dimension, edited level.dat and generator
     * settings, player files, stats, advancements and a notes file. Nothing is written to disk.
     */
    static Export prepare(Plan requested, Consumer<String> status) throws IOException {
        SafetyIO.cancelled();
        // prepare() freezes again, so it can be called without merge() and still work on a private
        // copy.
        Plan plan = requested.frozen();
        if (!plan.name.matches("[A-Za-z0-9_-]{1,64}"))
            throw new IOException("Nom du monde : 1 à 64 lettres, chiffres, tirets ou underscores.");
        // The regex allows only 1 to 64 letters, digits, '-' and '_'; the name is then also passed
        // to SafetyIO.segment.
        SafetyIO.segment(plan.name);
        if (!plan.dimensions.containsKey(OVER)) throw new IOException("Un Overworld doit être sélectionné.");
        // 1, 6 and 9 are the Deflater levels for the fast, balanced and small choices.
        if (!Set.of(1, 6, 9).contains(plan.compression))
            throw new IOException("Compression attendue : fast, balanced ou small.");
        // Separate Ender chest choices are only combined in inventory mode; with full profiles
        // they would be ignored, so they are refused instead.
        if (!plan.inventoryOnly && !plan.enderPlayers.isEmpty())
            throw new IOException("Le choix séparé du coffre de l'Ender nécessite le mode inventaires.");
        // Each Ender choice must name a player that is in the plan, and a source index in range
        // whose player index has that UUID.
        for (var selected : plan.enderPlayers.entrySet())
            if (!plan.players.containsKey(selected.getKey()) || selected.getValue() == null
                    || selected.getValue() < 0 || selected.getValue() >= plan.sources.length
                    || !plan.sources[selected.getValue()].players.containsKey(selected.getKey()))
                throw new IOException("Source Ender absente : " + selected.getKey());
        // Bukkit output writes DIM-1/DIM1 folders, which only exist in the classic layout.
        if (plan.bukkit && plan.sources[0].modern)
            throw new IOException("Export Paper/Spigot séparé : réservé à l'organisation classique. Pour 26.1+, utilisez le format Java unifié.");
        for (var selected : plan.dimensions.entrySet())
            if (selected.getValue() == null || selected.getValue() < 0 || selected.getValue() >= plan.sources.length
                    || !plan.sources[selected.getValue()].dimensions.containsKey(selected.getKey()))
                throw new IOException("Source absente pour " + selected.getKey());
        for (var selected : plan.players.entrySet())
            if (selected.getValue() == null || selected.getValue() < 0 || selected.getValue() >= plan.sources.length
                    || !plan.sources[selected.getValue()].players.containsKey(selected.getKey()))
                throw new IOException("Source absente pour le joueur " + selected.getKey());
        // Stops if any source changed since analysis, before any of its files are read or queued.
        for (Source source : plan.sources) source.unchanged();

        var base = plan.sources[plan.base()];
        String root = plan.name + "/";
        var files = new TreeMap<String, Entry>();
        status.accept("Préparation des dimensions et des profils…");
        // Copies world-wide files from the base: everything except dimension folders, player
        // folders, stats, advancements and level.dat, which are added from their chosen sources
        // below.
        putTree(files, base.root, root, p -> {
            String first = p.getName(0).toString();
            return !isDimensionRoot(first) && !Set.of("playerdata", "players", "stats", "advancements", "level.dat").contains(first);
        });
        // data is one of the dimension roots excluded just above, so the base world's data folder
        // is added back here in full.
        putTree(files, base.root.resolve("data"), root + "data/", p -> true);
        // The base level.dat is edited in memory: renamed to the plan name, and Player removed so
        // the single-player profile does not override the player files.
        Nbt.Doc level = freshLevel(base);
        Nbt.Tag data = Nbt.get(level.root(), "Data");
        Nbt.map(data).put("LevelName", new Nbt.Tag(8, plan.name));
        Nbt.map(data).remove("Player");
        // Classic worlds keep generator definitions in level.dat under
        // WorldGenSettings.dimensions; each chosen dimension's definition is copied into that
        // compound from its own source.
        Nbt.Tag oldGenerators = base.modern ? null : Nbt.get(data, "WorldGenSettings");
        Nbt.Tag entries = oldGenerators == null ? null : Nbt.get(oldGenerators, "dimensions");
        if (oldGenerators != null && entries == null)
            throw new IOException("WorldGenSettings sans définitions de dimensions.");
        Nbt.Doc modernGenerators = null;
        // Modern worlds keep generator definitions in data/minecraft/world_gen_settings.dat.
        Path modernSettings = base.root.resolve("data/minecraft/world_gen_settings.dat");
        if (base.modern && Files.isRegularFile(modernSettings))
            modernGenerators = base.readDocument(modernSettings);
        Nbt.Tag modernBody = modernGenerators == null ? null : settingsBody(modernGenerators);
        Nbt.Tag modernEntries = modernBody == null ? null : Nbt.get(modernBody, "dimensions");
        // If all dimensions come from the base, its existing settings already fit and missing
        // entries are tolerated. Otherwise a generator must be copied, and without recognised
        // entries the export stops.
        if (base.modern && modernEntries == null && plan.dimensions.values().stream().anyMatch(source -> source != plan.base()))
            throw new IOException("Définitions modernes des dimensions non reconnues dans world_gen_settings.dat. Export arrêté pour préserver les générateurs.");
        // Caches make each source's level.dat or settings file parse only once, however many
        // dimensions use it.
        var levelCache = new HashMap<Path, Nbt.Doc>();
        var modernCache = new HashMap<Path, Nbt.Doc>();
        for (var selected : plan.dimensions.entrySet()) {
            SafetyIO.cancelled();
            String id = selected.getKey();
            Source source = plan.sources[selected.getValue()];
            Dimension dimension = source.dimensions.get(id);
            String dimensionRoot = dimensionPath(plan, id);
            files.put(dimensionRoot, new Entry(null, new byte[0]));
            // A classic overworld folder is the world root, so only region, entities and poi are
            // taken from it; other top-level content already came from the base.
            if (!id.equals(OVER) || base.modern)
                putTree(files, dimension.folder, dimensionRoot, p -> true);
            else putTree(files, dimension.folder, dimensionRoot,
                    p -> Set.of("region", "entities", "poi").contains(p.getName(0).toString()));
            Nbt.Doc dimensionLevel = levelCache.get(dimension.level);
            if (dimensionLevel == null) {
                dimensionLevel = source.readDocument(dimension.level);
                levelCache.put(dimension.level, dimensionLevel);
            }
            Nbt.Tag dimensionData = Nbt.get(dimensionLevel.root(), "Data");
            // A classic base without WorldGenSettings cannot receive a generator from another
            // source that has one.
            if (!base.modern && entries == null && source != base && Nbt.get(dimensionData, "WorldGenSettings") != null)
                throw new IOException("Organisations des générateurs incompatibles pour " + id + ".");
            // Replaces this dimension's generator definition in the merged level.dat with the one
            // from the chosen source; a missing or non-compound (type 10) definition stops the
            // export.
            if (entries != null) {
                Nbt.Tag oldGeneratorSource = Nbt.get(dimensionData, "WorldGenSettings");
                Nbt.Tag generatorEntries = oldGeneratorSource == null ? null : Nbt.get(oldGeneratorSource, "dimensions");
                Nbt.Tag generator = generatorEntries == null ? null : Nbt.get(generatorEntries, id);
                if (generator == null || generator.type() != 10)
                    throw new IOException("Définition du générateur absente ou invalide pour " + id + " dans la source sélectionnée.");
                // The generator tag is inserted into the merged level document directly, without a
                // copy.
                Nbt.map(entries).put(id, generator);
            }
            // Same replacement for modern worlds: the definition comes from the chosen source's
            // world_gen_settings.dat and goes into the base document written later.
            if (modernEntries != null) {
                Path generatorFile = source.root.resolve("data/minecraft/world_gen_settings.dat");
                Nbt.Doc generatorDocument = modernCache.get(generatorFile);
                if (generatorDocument == null) {
                    generatorDocument = source.readDocument(generatorFile);
                    modernCache.put(generatorFile, generatorDocument);
                }
                Nbt.Tag generatorBody = settingsBody(generatorDocument);
                Nbt.Tag generator = Nbt.get(Nbt.get(generatorBody, "dimensions"), id);
                if (generator == null || generator.type() != 10)
                    throw new IOException("Définition moderne absente ou invalide pour " + id);
                Nbt.map(modernEntries).put(id, generator);
            }
            // In the classic layout End state lives in level.dat: DragonFight and DimensionData
            // entry "1" are replaced by the values from the End's source, or removed when that
            // source has none.
            if (id.equals(END) && !base.modern) {
                Nbt.map(data).remove("DragonFight");
                Nbt.Tag fight = Nbt.get(dimensionData, "DragonFight");
                if (fight != null) Nbt.map(data).put("DragonFight", fight);
                Nbt.Tag dimensionInfo = Nbt.get(dimensionData, "DimensionData");
                Nbt.Tag end = dimensionInfo == null ? null : Nbt.get(dimensionInfo, "1");
                Nbt.Tag target = Nbt.get(data, "DimensionData");
                // The base's End entry is removed first, so an End source without DimensionData
                // does not inherit the base's.
                if (target != null) Nbt.map(target).remove("1");
                if (end != null) {
                    if (target == null) {
                        target = Nbt.compound();
                        Nbt.map(data).put("DimensionData", target);
                    }
                    Nbt.map(target).put("1", end);
                }
            }
            // In Bukkit output each Nether or End folder gets its own level.dat, taken from the
            // dimension's level file, without Player and renamed to name_nether or name_the_end.
            if (plan.bukkit && (id.equals(NETHER) || id.equals(END))) {
                String prefix = plan.name + (id.equals(NETHER) ? "_nether/" : "_the_end/");
                // This document is read separately from dimensionLevel, and the Player removal and
                // renaming below are applied to it before it is encoded.
                Nbt.Doc dimensionDocument = source.readDocument(dimension.level);
                Nbt.Tag dimensionDocumentData = Nbt.get(dimensionDocument.root(), "Data");
                Nbt.map(dimensionDocumentData).remove("Player");
                Nbt.map(dimensionDocumentData).put("LevelName", new Nbt.Tag(8, plan.name + (id.equals(NETHER) ? "_nether" : "_the_end")));
                files.put(prefix + "level.dat", new Entry(null, Nbt.encode(dimensionDocument)));
            }
            status.accept(id + " ← " + plan.sourceName(selected.getValue()));
        }
        // Placed after the dimension loop so that it replaces the copy of world_gen_settings.dat
        // added from the base data folder.
        if (modernGenerators != null)
            files.put(root + "data/minecraft/world_gen_settings.dat", new Entry(null, Nbt.encode(modernGenerators)));
        // Written after the loop so that every generator and End change made above is included.
        files.put(root + "level.dat", new Entry(null, Nbt.encode(level)));
        for (var selected : plan.players.entrySet()) {
            SafetyIO.cancelled();
            String id = selected.getKey();
            Source invSource = plan.sources[selected.getValue()];
            // In inventory mode the base world supplies the rest of the profile when it knows the
            // player. For example, player p chosen from source 2 with base 0 gets position and
            // stats from 0, inventory from 2 and Ender items from 2 unless enderPlayers says
            // otherwise.
            Source dataSource = plan.inventoryOnly && base.players.containsKey(id) ? base : invSource;
            Path dataFile = dataSource.players.get(id);
            // Modern worlds store player files under players/data, classic ones under playerdata.
            String folder = base.modern ? "players/data/" : "playerdata/";
            // A merged document is needed only when parts come from different sources or an Ender
            // source was chosen; otherwise the chosen file is copied unchanged.
            if (plan.inventoryOnly && (dataSource != invSource || plan.enderPlayers.containsKey(id))) {
                // The Ender source defaults to the inventory source.
                Source enderSource = plan.sources[plan.enderPlayers.getOrDefault(id, selected.getValue())];
                Nbt.Doc merged = playerDocument(dataSource, invSource, enderSource, id);
                // The document is built once now so that errors appear during preparation; it is
                // built again from the files when write() asks for the bytes.
                validatePlayer(merged, id, base.version);
                Nbt.validateWritable(merged);
                // The size of the generated file is not known yet, so the three input files' sizes
                // are summed as a progress estimate.
                long inputBytes = Files.size(dataFile) + Files.size(invSource.players.get(id))
                        + Files.size(enderSource.players.get(id));
                files.put(root + folder + id + ".dat", new Entry(null, null,
                        () -> Nbt.encode(playerDocument(dataSource, invSource, enderSource, id)), inputBytes));
            } else {
                // Copied files are still parsed and checked, including that their DataVersion is
                // not newer than their source world.
                validatePlayer(dataSource.readDocument(dataFile), id, dataSource.version);
                files.put(root + folder + id + ".dat", new Entry(dataFile, null));
            }
            // Stats and advancements follow dataSource, so in inventory mode they come from the
            // base world when it has the player; a missing file is simply skipped.
            for (var item : List.of("stats", "advancements")) {
                var file = (item.equals("stats") ? dataSource.stats : dataSource.advancements).get(id);
                if (file != null) files.put(root + base.layout.category(item) + "/" + id + ".json", new Entry(file, null));
            }
        }

        var notes = new StringBuilder("WorldWeaver 1.5.1 — " + Instant.now()
                + "\nSources :\n");
        for (int index = 0; index < plan.sources.length; index++)
            notes.append(index + 1).append(" : ").append(plan.sources[index].input).append('\n');
        notes.append("DataVersion : ").append(base.version).append("\nFormat : ").append(plan.bukkit ? "Paper/Spigot séparé" : "Java unifié").append("\n\n");
        for (String warning : warnings(plan)) notes.append(warning).append('\n');
        notes.append("\nDimensions :\n");
        plan.dimensions.forEach((id, index) -> notes.append(id).append(" = ").append(index + 1).append('\n'));
        notes.append("\nJoueurs (UUID) :\n");
        plan.players.forEach((id, index) -> notes.append(id).append(" = ").append(index + 1).append('\n'));
        notes.append("\nCoffres de l'Ender (choix séparés) :\n");
        plan.enderPlayers.forEach((id, index) -> notes.append(id).append(" = ").append(index + 1).append('\n'));
        // The notes file sits at the archive root, outside the world folder, and records sources,
        // format, warnings and every choice using 1-based source numbers.
        files.put("LIRE-AVANT-IMPORT.txt", new Entry(null, notes.toString().getBytes(StandardCharsets.UTF_8)));
        SafetyIO.PathRegistry exportedPaths = new SafetyIO.PathRegistry();
        long exportedBytes = 0;
        // Every path is registered, files and directories alike, and sizes are summed with
        // addExact, which throws on long overflow.
        for (var item : files.entrySet()) {
            exportedPaths.add(item.getKey(), item.getKey().endsWith("/"));
            exportedBytes = Math.addExact(exportedBytes, item.getValue().size());
        }
        // The map is wrapped read-only; write() iterates it in the TreeMap's sorted key order.
        return new Export(Collections.unmodifiableMap(files), exportedBytes);
    }

    /**
     * Checks the player fields this class moves. DataVersion must be a non-negative int; Inventory
     * and EnderItems must be lists of compounds (an empty list of any type passes); equipment must
     * be a compound of compounds; SelectedItemSlot must be an int from 0 to 8. Absent fields pass.
     */
    static void validatePlayer(Nbt.Doc document, String id) throws IOException {
        Nbt.Tag version = Nbt.get(document.root(), "DataVersion");
        if (version != null && (version.type() != 3 || Nbt.integer(version, -1) < 0))
            throw new IOException("DataVersion joueur invalide : " + id);
        for (var name : List.of("Inventory", "EnderItems")) {
            Nbt.Tag inventory = Nbt.get(document.root(), name);
            if (inventory != null && (inventory.type() != 9
                    || (((Nbt.ListTag) inventory.value()).type() != 10 && !((Nbt.ListTag) inventory.value()).items().isEmpty())))
                throw new IOException("Liste d'inventaire invalide : " + id + " / " + name);
        }
        Nbt.Tag equipment = Nbt.get(document.root(), "equipment");
        Nbt.Tag slot = Nbt.get(document.root(), "SelectedItemSlot");
        if (equipment != null) {
            if (equipment.type() != 10) throw new IOException("Équipement invalide : " + id);
            for (Nbt.Tag item : Nbt.map(equipment).values())
                if (item.type() != 10) throw new IOException("Objet d'équipement invalide : " + id);
        }
        // Slot values outside 0..8, or a non-int tag, are refused.
        if (slot != null && (slot.type() != 3 || Nbt.integer(slot, -1) < 0 || Nbt.integer(slot, -1) > 8))
            throw new IOException("Slot actif invalide : " + id);
    }

    /**
     * Also refuses a player DataVersion greater than the world's, for example 3700 in a world at
     * 3600; a profile without DataVersion passes.
     */
    static void validatePlayer(Nbt.Doc document, String id, int maximumVersion) throws IOException {
        validatePlayer(document, id);
        Nbt.Tag version = Nbt.get(document.root(), "DataVersion");
        if (version != null && Nbt.integer(version, -1) > maximumVersion)
            throw new IOException("Profil joueur plus récent que le monde : " + id);
    }

    /**
     * Reads both files and returns the target profile with the source's inventory, Ender items,
     * selected slot and equipment, encoded as NBT.
     */
    static byte[] transferInventory(Path target, Path source, String id) throws IOException {
        return Nbt.encode(inventoryDocument(target, source, id));
    }

    /**
     * Parses both files and moves the inventory fields including Ender items.
     */
    static Nbt.Doc inventoryDocument(Path target, Path source, String id) throws IOException {
        return inventoryDocument(Nbt.read(target), Nbt.read(source), id);
    }

    static Nbt.Doc inventoryDocument(Nbt.Doc target, Nbt.Doc source, String id) throws IOException {
        return inventoryDocument(target, source, id, true);
    }

    /**
     * Copies only the named keys that exist into a fresh compound and validates that, so fields
     * not being moved are never checked.
     */
    static void validateSelected(Nbt.Doc document, String id, List<String> keys) throws IOException {
        Nbt.Tag partial = Nbt.compound();
        for (String key : keys) {
            Nbt.Tag value = Nbt.get(document.root(), key);
            if (value != null) Nbt.map(partial).put(key, value);
        }
        validatePlayer(new Nbt.Doc("", partial), id);
    }

    /**
     * Copies the inventory fields from source into target in place and returns target. Both must
     * have equal DataVersion tags, both absent counts as equal, and source must have an Inventory.
     * With ender false, target keeps its own EnderItems.
     */
    static Nbt.Doc inventoryDocument(Nbt.Doc target, Nbt.Doc source, String id, boolean ender) throws IOException {
        validateSelected(target, id, List.of("DataVersion"));
        validateSelected(source, id, ender ? List.of("DataVersion", "Inventory", "EnderItems", "SelectedItemSlot", "equipment")
                : List.of("DataVersion", "Inventory", "SelectedItemSlot", "equipment"));
        // Tags are compared with equals, so both the value and the presence of DataVersion must
        // match.
        if (!Objects.equals(Nbt.get(target.root(), "DataVersion"), Nbt.get(source.root(), "DataVersion")))
            throw new IOException("Versions des profils incompatibles : " + id
                    + ". Utilisez le profil complet ou faites convertir les deux joueurs par Minecraft.");
        if (Nbt.get(source.root(), "Inventory") == null)
            throw new IOException("Inventaire non reconnu : " + id);
        // Each key is removed before copying, so a field missing from source, for example
        // equipment, ends up missing from the result instead of keeping target's value.
        for (String key : ender ? List.of("Inventory", "EnderItems", "SelectedItemSlot", "equipment")
                : List.of("Inventory", "SelectedItemSlot", "equipment")) {
            Nbt.map(target.root()).remove(key);
            Nbt.Tag transferred = Nbt.get(source.root(), key);
            if (transferred != null) Nbt.map(target.root()).put(key, transferred);
        }
        return target;
    }

    /**
     * Builds a player profile from up to three sources: the rest of the profile from base,
     * inventory fields from inventory and EnderItems from ender. Reads go through readDocument, so
     * only files with recorded checksums can be used.
     */
    static Nbt.Doc playerDocument(Source base, Source inventory, Source ender, String id) throws IOException {
        Nbt.Doc document = base.readDocument(base.players.get(id));
        // When ender equals inventory, inventoryDocument moves EnderItems together with the
        // inventory; otherwise it leaves them and they are set below.
        if (base != inventory)
            document = inventoryDocument(document,
                    inventory.readDocument(inventory.players.get(id)), id, ender == inventory);
        // A separate Ender source replaces EnderItems alone, after checking that its profile is
        // not newer than its world and matches the merged document's DataVersion.
        if (ender != inventory) {
            Nbt.Doc enderDocument = ender.readDocument(ender.players.get(id));
            validateSelected(enderDocument, id, List.of("DataVersion", "EnderItems"));
            Nbt.Tag enderVersion = Nbt.get(enderDocument.root(), "DataVersion");
            if (enderVersion != null && Nbt.integer(enderVersion, -1) > ender.version)
                throw new IOException("Profil Ender plus récent que le monde : " + id);
            if (!Objects.equals(Nbt.get(document.root(), "DataVersion"), Nbt.get(enderDocument.root(), "DataVersion")))
                throw new IOException("Versions des profils Ender incompatibles : " + id);
            // Removed first, so an Ender profile without EnderItems leaves the result without any.
            Nbt.map(document.root()).remove("EnderItems");
            Nbt.Tag enderItems = Nbt.get(enderDocument.root(), "EnderItems");
            if (enderItems != null) Nbt.map(document.root()).put("EnderItems", enderItems);
        }
        // The final document is checked against the base source's version, which prepare()
        // confines to the world version because all sources share it.
        validatePlayer(document, id, base.version);
        return document;
    }

    /**
     * Streams the entries into a temporary ZIP beside the destination, checks copied files against
     * their recorded hashes, re-checks sources and destination, then publishes. The temporary file
     * is always deleted at the end.
     */
    static void write(Plan plan, Export export, Path requested, Consumer<String> status, Consumer<Integer> progress) throws IOException {
        // Checksums from every source's snapshot, keyed by path; files without a recorded hash are
        // copied unchecked.
        var checksums = new HashMap<Path, String>();
        for (Source source : plan.sources)
            source.snapshot.forEach((path, stamp) -> {
                if (stamp.checksum != null) checksums.put(path, stamp.checksum);
            });
        // Created in the destination folder, so publishing does not move data to another file
        // system.
        Path temporary = Files.createTempFile(requested.getParent(), ".worldweaver-", ".partial");
        try {
            long total = export.estimatedBytes, copied = 0;
            int reportedProgress = -1;
            byte[] buffer = new byte[262_144];
            // Compression level comes from the plan; entries are written in the map's key order.
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                out.setLevel(plan.compression);
                for (var entry : export.entries.entrySet()) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Export annulé.");
                    out.putNextEntry(new ZipEntry(entry.getKey()));
                    Entry data = entry.getValue();
                    if (data.path != null) {
                        // The hash is computed over the bytes actually written, so a file changed
                        // since analysis is detected even when its size and time look the same.
                        String expected = checksums.get(data.path);
                        MessageDigest digest = expected == null ? null : SafetyIO.digest();
                        try (InputStream in = Files.newInputStream(data.path, LinkOption.NOFOLLOW_LINKS)) {
                            for (int count; (count = in.read(buffer)) != -1; ) {
                                SafetyIO.cancelled();
                                if (digest != null) digest.update(buffer, 0, count);
                                out.write(buffer, 0, count);
                                copied += count;
                                // Percent of the estimated total, capped at 99 until publish. For
                                // example 250 of 1,000 bytes gives 25; max(1, total) avoids
                                // dividing by zero on an empty export.
                                int percent = (int) Math.min(99, copied * 100 / Math.max(1, total));
                                if (percent > reportedProgress) {
                                    progress.accept(percent);
                                    reportedProgress = percent;
                                }
                            }
                        }
                        // Compared after the entry is written; the exception discards the partial
                        // archive through the finally block.
                        if (digest != null && !expected.equals(HexFormat.of().formatHex(digest.digest())))
                            throw new IOException("Fichier modifié pendant sa copie : " + data.path);
                    } else {
                        // Generated entries are built here, which for merged players re-reads and
                        // re-checks their source files.
                        byte[] generated = data.materialize();
                        out.write(generated);
                        copied += generated.length;
                        int percent = (int) Math.min(99, copied * 100 / Math.max(1, total));
                        if (percent > reportedProgress) {
                            progress.accept(percent);
                            reportedProgress = percent;
                        }
                    }
                    out.closeEntry();
                }
            }
            // Checked after the archive is closed, so a source that changed during writing makes
            // the archive unusable.
            for (Source source : plan.sources) source.unchanged();
            if (Thread.currentThread().isInterrupted()) throw new IOException("Export annulé.");
            // The destination must still resolve to the same path and must still not exist before
            // the file is published.
            if (!safeOutput(plan, requested).equals(requested))
                throw new IOException("Destination modifiée pendant l'export.");
            // After publishing, progress and status callbacks run; an exception from them is
            // reported to standard error only, since the archive already exists.
            SafetyIO.publish(temporary, requested);
            try {
                progress.accept(100);
                status.accept("Archive créée : " + requested);
            } catch (RuntimeException ignoredUiCallback) {
                System.err.println("Archive créée ; notification indisponible : " + ignoredUiCallback.getMessage());
            }
        } finally {
            // Runs on success and on failure; after a successful publish the temporary file may
            // already be gone, which deleteIfExists tolerates.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Turns a path into an archive-style name by replacing backslashes with '/', so names match on
     * Windows and elsewhere.
     */
    static String slash(Path path) {
        return path.toString().replace('\\', '/');
    }

    /**
     * Returns the settings compound: a root child named data or Data when it is a compound,
     * otherwise the root itself.
     */
    static Nbt.Tag settingsBody(Nbt.Doc document) throws IOException {
        for (String name : List.of("data", "Data")) {
            Nbt.Tag tag = Nbt.get(document.root(), name);
            if (tag != null && tag.type() == 10) return tag;
        }
        return document.root();
    }

    /**
     * Resolves the destination to a real path and refuses any path inside a source input, a source
     * root or a sibling Nether/End folder, and any file that already exists. The result is
     * compared by merge() and write().
     */
    static Path safeOutput(Plan plan, Path requested) throws IOException {
        Path target = requested.toAbsolutePath().normalize(), parent = target.getParent();
        if (target.getFileName() == null) throw new IOException("Destination invalide.");
        SafetyIO.segment(target.getFileName().toString());
        // Folders that do not exist yet are skipped by moving up the parent chain until an
        // existing one is found, for example /out for /out/new/world.zip.
        if (parent == null) throw new IOException("Destination invalide.");
        while (parent != null && !Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) parent = parent.getParent();
        if (parent == null || !Files.isDirectory(parent)) throw new IOException("Dossier de destination invalide.");
        // Only the existing ancestor is resolved with toRealPath, then the missing part is
        // appended again, so links in the existing part cannot move the target into a source.
        target = parent.toRealPath().resolve(parent.relativize(target)).normalize();
        // Inputs and roots were resolved to real paths when loaded, so these prefix checks compare
        // like with like.
        for (Source source : plan.sources) {
            if (target.equals(source.input) || target.startsWith(source.input) || target.startsWith(source.root))
                throw new IOException("La destination doit être hors des sources.");
            for (Dimension dimension : source.dimensions.values())
                if (!dimension.folder.startsWith(source.root) && target.startsWith(dimension.folder.getParent()))
                    throw new IOException("La destination doit être hors des dossiers Nether/End sources.");
        }
        // The check ignores links, so even a dangling link at the target path counts as existing.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Le fichier existe déjà. Choisissez un nouveau nom.");
        return target;
    }

    /**
     * Deletes a tree bottom-up: files when visited, each directory after its contents; a missing
     * root is a no-op.
     */
    static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                Files.delete(p);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path p, IOException e) throws IOException {
                // A failure while listing a directory is rethrown instead of trying to delete the
                // directory.
                if (e != null) throw e;
                Files.delete(p);
                return FileVisitResult.CONTINUE;
            }
        });
    }

}
