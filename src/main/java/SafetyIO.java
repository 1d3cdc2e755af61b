import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Contrôles communs : annulation, empreintes SHA-256, noms de fichiers portables et publication
 * d'un fichier terminé sans remplacer l'existant.
 */
final class SafetyIO {
    static final Pattern DEVICE = Pattern.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?");

    /**
     * Lève InterruptedIOException si le fil courant est interrompu, sans effacer l'indicateur.
     */
    static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Opération annulée.");
    }

    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponible.", e);
        }
    }

    static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                cancelled();
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Refuse un lien symbolique rencontré pendant le parcours d'une source.
     */
    static void plain(Path path, BasicFileAttributes attributes) throws IOException {
        if (attributes.isSymbolicLink())
            throw new IOException("Lien interdit : " + path);
    }

    /**
     * Refuse ce qui n'est pas un seul élément de nom de fichier valable sur tous les systèmes.
     */
    static void segment(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.endsWith(".") || name.endsWith(" ") || DEVICE.matcher(name).matches())
            throw new IOException("Nom de fichier refusé : " + name);
        for (char c : name.toCharArray())
            if (c < 0x20 || c == 0x7f || "/\\:*?\"<>|".indexOf(c) >= 0)
                throw new IOException("Nom de fichier refusé : " + name);
    }

    /**
     * Vérifie un chemin relatif d'archive et le rend avec des « / », sans « / » final.
     */
    static String archiveName(String name, boolean directory) throws IOException {
        String value = directory && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\") || value.matches("[A-Za-z]:.*"))
            throw new IOException("Chemin d'archive refusé : " + name);
        for (String part : value.split("/", -1))
            segment(part);
        return value;
    }

    /**
     * Chemins d'une même arborescence : refuse deux chemins égaux à la casse près, un chemin vu
     * comme fichier puis comme dossier, et un fichier servant de dossier parent.
     */
    static final class PathRegistry {
        final Map<String, String> paths = new HashMap<>();
        final Map<String, Boolean> directories = new HashMap<>();

        void add(String path, boolean directory) throws IOException {
            String value = directory && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            String[] parts = value.split("/", -1);
            StringBuilder current = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                segment(parts[i]);
                if (i > 0) current.append('/');
                current.append(parts[i]);
                boolean folder = directory || i < parts.length - 1;
                String key = current.toString().toLowerCase(Locale.ROOT);
                String previous = paths.putIfAbsent(key, current.toString());
                if (previous == null) {
                    directories.put(key, folder);
                } else if (!previous.equals(current.toString()) || !directories.get(key) || !folder) {
                    throw new IOException("Chemin en conflit (casse, fichier ou dossier) : " + path);
                }
            }
        }
    }

    /**
     * Publie le fichier temporaire terminé (même dossier) sans jamais remplacer un fichier.
     */
    static void publish(Path temporary, Path target) throws IOException {
        try {
            Files.move(temporary, target);
        } catch (FileAlreadyExistsException e) {
            throw new IOException("Le fichier existe déjà. Choisissez un nouveau nom.", e);
        }
    }
}
