/*
 * Reads NBT documents from disk into a tree of Tag records and writes such trees back, with limits
 * on decoded size, nesting depth and element count. read detects the gzip signature, can hash the
 * raw file bytes, and passes the decoded bytes through BoundedInput before readTag walks the
 * payload recursively. One Budget instance is shared by the whole walk, so the node limit covers
 * the entire document. writeDocument mirrors the format through BoundedOutput and writeTag with
 * its own Budget; encode gzips the result in memory and validateWritable runs the same checks
 * without keeping any output.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Parseur et sérialiseur NBT borné (taille, profondeur et nombre d'éléments).
 */
final class Nbt {
    /**
     * Limit on decoded bytes, counted by BoundedInput while reading and by BoundedOutput before
     * writing; for gzip files it applies to the uncompressed stream.
     */
    static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Cap on tags visited during one read or write, the root compound included.
     */
    static final int MAX_NODES = 200_000;
    /**
     * Deepest nesting accepted: the root is at depth 0 and each list or compound level adds one,
     * so a tag at depth 101 fails.
     */
    static final int MAX_DEPTH = 100;

    /**
     * Counts tags across one whole read or write; a fresh instance is created per document and
     * passed down every recursive call.
     */
    static final class Budget {
        int nodes;

        /**
         * Calls SafetyIO.cancelled(), then increments the count before testing it, so the
         * 200,001st tag fails; a depth above MAX_DEPTH fails even while the count is still low.
         */
        void visit(int depth) throws IOException {
            SafetyIO.cancelled();
            if (depth > MAX_DEPTH || ++nodes > MAX_NODES)
                throw new IOException("NBT trop complexe (profondeur/éléments).");
        }
    }

    /**
     * Counts every byte handed to the inner stream and refuses a write that would take the total
     * past MAX_BYTES before any of its bytes go out.
     */
    static final class BoundedOutput extends FilterOutputStream {
        long count;

        BoundedOutput(OutputStream inner) {
            super(inner);
        }

        void reserve(int n) throws IOException {
            count += n;
            if (count > MAX_BYTES) throw new IOException("NBT trop volumineux à écrire.");
        }

        @Override
        public void write(int value) throws IOException {
            reserve(1);
            out.write(value);
        }

        /**
         * Overridden so a whole array is reserved and forwarded in one call, instead of the
         * inherited byte-by-byte path through write(int).
         */
        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            reserve(length);
            out.write(data, offset, length);
        }
    }

    /**
     * Caps the bytes taken from the decoded stream at MAX_BYTES and reports the remaining budget
     * through available(), which length() uses to reject declared sizes that cannot fit.
     */
    static final class BoundedInput extends FilterInputStream {
        int count;

        BoundedInput(InputStream in) {
            super(in);
        }

        /**
         * Zero or negative amounts, such as -1 at end of stream, leave the count unchanged.
         */
        void used(int amount) throws IOException {
            SafetyIO.cancelled();
            if (amount <= 0) return;
            count += amount;
            if (count > MAX_BYTES) {
                throw new IOException("NBT trop volumineux (64 Mio maximum).");
            }
        }

        @Override
        public int read() throws IOException {
            SafetyIO.cancelled();
            int value = in.read();
            used(value < 0 ? 0 : 1);
            return value;
        }

        @Override
        public int read(byte[] data, int offset, int length) throws IOException {
            SafetyIO.cancelled();
            if (length == 0) return 0;
            // Asks for at most one byte more than the remaining budget, so a stream longer than
            // the limit is detected instead of looking finished. With count at MAX_BYTES - 10 and
            // length 100, up to 11 bytes are read, and an 11th byte makes used() throw.
            int read = in.read(data, offset,
                    (int) Math.min(length, (long) MAX_BYTES - count + 1));
            used(read);
            return read;
        }

        /**
         * Returns the remaining byte budget rather than what the inner stream holds, so it is not
         * a count of bytes ready to read.
         */
        @Override
        public int available() {
            return (int) Math.max(0, MAX_BYTES - count);
        }
    }

    /**
     * type is the NBT tag id; value holds a boxed number, byte[], String, ListTag,
     * LinkedHashMap<String, Tag>, int[] or long[] according to that id, as readTag builds them.
     */
    record Tag(int type, Object value) {
    }

    /**
     * Element type id plus the items; writeTag requires each item to carry this same type.
     */
    record ListTag(int type, List<Tag> items) {
    }

    /**
     * The root compound's name and tag; the root's type byte is not stored and is written as 10.
     */
    record Doc(String name, Tag root) {
    }

    /**
     * A LinkedHashMap keeps insertion order, so keys are written in the order they were added.
     */
    static Tag compound() {
        return new Tag(10, new LinkedHashMap<String, Tag>());
    }

    /**
     * Unchecked cast that relies on type 10 tags holding a Map<String, Tag>, as readTag and
     * compound() build them.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Tag> map(Tag tag) throws IOException {
        if (tag == null || tag.type != 10) throw new IOException("NBT : compound attendu.");
        return (Map<String, Tag>) tag.value;
    }

    /**
     * Returns null when the key is absent; fails only when tag is not a compound.
     */
    static Tag get(Tag tag, String name) throws IOException {
        return map(tag).get(name);
    }

    /**
     * Accepts any numeric value (ids 1 to 6) and narrows it with intValue, so a long or double is
     * truncated; null or non-numeric tags give the fallback.
     */
    static int integer(Tag tag, int fallback) {
        return tag != null && tag.value instanceof Number n ? n.intValue()
                : fallback;
    }

    /**
     * Only a type 8 tag yields its value; anything else, null included, yields the fallback.
     */
    static String string(Tag tag, String fallback) {
        return tag != null && tag.type == 8 ? (String) tag.value : fallback;
    }

    static Doc read(Path file) throws IOException {
        return read(file, null);
    }

    /**
     * When expectedSha256 is non-null, the SHA-256 of the raw file bytes, compressed or not, must
     * equal it as hex or the read fails.
     */
    static Doc read(Path file, String expectedSha256) throws IOException {
        SafetyIO.cancelled();
        MessageDigest digest = expectedSha256 == null ? null : SafetyIO.digest();
        // The digest wraps the raw file stream below the gzip layer, so it hashes the bytes on
        // disk; NOFOLLOW_LINKS asks that a symbolic link at the path not be followed.
        try (InputStream raw = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
                InputStream hashed = digest == null ? raw : new DigestInputStream(raw, digest);
                BufferedInputStream buffered = new BufferedInputStream(hashed)) {
            // Peeks at two bytes and rewinds: a file starting 0x1f 0x8b is decoded as gzip,
            // anything else as raw NBT.
            buffered.mark(2);
            int first = buffered.read();
            int second = buffered.read();
            buffered.reset();
            boolean gzip = first == 0x1f && second == 0x8b;
            InputStream source = gzip ? new GZIPInputStream(buffered) : buffered;
            // BoundedInput sits directly under DataInputStream so that in.available() in length()
            // reaches its budget-based answer.
            try (DataInputStream in = new DataInputStream(new BoundedInput(
                    new BufferedInputStream(source, 64 * 1024)))) {
                // The root must be a compound; its name follows as a modified-UTF-8 string and its
                // payload is read at depth 0.
                int rootType = in.readUnsignedByte();
                if (rootType != 10) throw new IOException("Racine NBT invalide : " + file);
                String rootName = in.readUTF();
                Doc document = new Doc(rootName,
                        readTag(in, rootType, 0, new Budget()));
                // Any decoded byte after the root's end marker is rejected, so a file holds
                // exactly one root.
                if (in.read() != -1)
                    throw new IOException("Données après la racine NBT : " + file);
                if (digest != null) {
                    // Consomme le reste du fichier pour que l'empreinte couvre tous ses octets.
                    byte[] buffer = new byte[64 * 1024];
                    // Reads through the outer buffer, below the decoder, so every remaining file
                    // byte reaches the digest whatever the decoder left unread.
                    while (buffered.read(buffer) != -1) {
                        SafetyIO.cancelled();
                    }
                    // HexFormat.of() produces lower-case hex, so an upper-case expected value
                    // never matches.
                    if (!expectedSha256.equals(HexFormat.of().formatHex(digest.digest())))
                        throw new IOException("NBT modifié depuis l'analyse : " + file);
                }
                return document;
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            throw new IOException("NBT invalide : " + file, e);
        }
    }

    /**
     * Reads a signed 32-bit count and rejects negatives, counts above 1,000,000, and counts whose
     * byte size exceeds the remaining budget; width 0 skips the byte test. Example: 300,000 ints
     * need 1,200,000 bytes, so they fail when fewer remain.
     */
    static int length(DataInputStream in, int width) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1_000_000
                || (long) n * width > in.available())
            throw new IOException("Longueur NBT invalide.");
        return n;
    }

    /**
     * Reads only the payload of a tag whose type id and name the caller has already consumed, and
     * returns it wrapped with that id; the budget is charged before anything is read.
     */
    static Tag readTag(DataInputStream in, int type, int depth, Budget budget)
            throws IOException {
        budget.visit(depth);
        Object value;
        switch (type) {
            case 1 -> value = in.readByte();
            case 2 -> value = in.readShort();
            case 3 -> value = in.readInt();
            case 4 -> value = in.readLong();
            case 5 -> value = in.readFloat();
            case 6 -> value = in.readDouble();
            case 7 -> {
                int size = length(in, 1);
                // readNBytes returns fewer bytes at end of stream instead of throwing, hence the
                // explicit length check.
                byte[] bytes = in.readNBytes(size);
                if (bytes.length != size)
                    throw new EOFException("Tableau NBT tronqué.");
                value = bytes;
            }
            case 8 -> value = in.readUTF();
            case 9 -> {
                int childType = in.readUnsignedByte();
                // Width 0: list elements are charged to the node budget below rather than to the
                // byte budget.
                int size = length(in, 0);
                // Type 0 is only legal for an empty list; ids above 12 are refused before any
                // element is read.
                if (childType > 12 || (childType == 0 && size > 0))
                    throw new IOException("Liste NBT invalide.");
                // Checked before allocation so a large declared size cannot reserve memory the
                // budget would refuse anyway: with 150,000 nodes used, a list of 60,000 fails
                // since only 50,000 remain.
                if (size > MAX_NODES - budget.nodes)
                    throw new IOException("Liste NBT trop complexe.");
                List<Tag> values = new ArrayList<>(size);
                for (int i = 0; i < size; i++)
                    values.add(readTag(in, childType, depth + 1, budget));
                value = new ListTag(childType, values);
            }
            case 10 -> {
                LinkedHashMap<String, Tag> values = new LinkedHashMap<>();
                int child;
                // Entries repeat as type byte, name, payload until a 0 type byte ends the
                // compound.
                while ((child = in.readUnsignedByte()) != 0) {
                    String name = in.readUTF();
                    // put returns the earlier value for a repeated name, which is treated as
                    // malformed rather than silently overwritten.
                    if (values.put(name, readTag(in, child, depth + 1, budget)) != null)
                        throw new IOException("Clé NBT dupliquée : " + name);
                }
                value = values;
            }
            case 11 -> {
                int[] data = new int[length(in, 4)];
                for (int i = 0; i < data.length; i++)
                    data[i] = in.readInt();
                value = data;
            }
            case 12 -> {
                long[] data = new long[length(in, 8)];
                for (int i = 0; i < data.length; i++)
                    data[i] = in.readLong();
                value = data;
            }
            default -> throw new IOException("Type NBT inconnu : " + type);
        }
        return new Tag(type, value);
    }

    /**
     * The try block closes the GZIPOutputStream, writing its trailer, before the bytes are copied
     * out.
     */
    static byte[] encode(Doc document) throws IOException {
        ByteArrayOutputStream buffered = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(buffered)) {
            writeDocument(document, gzip);
        }
        return buffered.toByteArray();
    }

    /**
     * Valide intégralement une copie logique sans conserver les octets produits.
     */
    static void validateWritable(Doc document) throws IOException {
        // Runs every check of writeDocument, including the byte and node limits.
        writeDocument(document, OutputStream.nullOutputStream());
    }

    /**
     * Closing the DataOutputStream at the end also closes output, so callers cannot keep writing
     * to it afterwards.
     */
    static void writeDocument(Doc document, OutputStream output) throws IOException {
        if (document == null || document.root == null || document.root.type != 10)
            throw new IOException("Racine NBT invalide.");
        try (DataOutputStream out = new DataOutputStream(new BoundedOutput(output))) {
            // En-tête de la racine : type compound puis nom.
            out.writeByte(10);
            out.writeUTF(document.name);
            writeTag(out, document.root, 0, new Budget());
        } catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
            throw new IOException("Valeur NBT invalide.", e);
        }
    }

    static void writeTag(DataOutputStream out, Tag tag, int depth, Budget budget)
            throws IOException {
        // The budget is charged before the null check, so a null tag still counts as a node.
        budget.visit(depth);
        if (tag == null)
            throw new IOException("Tag NBT nul.");
        switch (tag.type) {
            // writeByte and writeShort keep only the low 8 or 16 bits, so out-of-range numbers
            // wrap instead of failing.
            case 1 -> out.writeByte(((Number) tag.value).intValue());
            case 2 -> out.writeShort(((Number) tag.value).intValue());
            case 3 -> out.writeInt(((Number) tag.value).intValue());
            case 4 -> out.writeLong(((Number) tag.value).longValue());
            // Raw bit conversion keeps NaN payloads exactly as stored.
            case 5 -> out.writeInt(Float.floatToRawIntBits(((Number) tag.value).floatValue()));
            case 6 -> out.writeLong(Double.doubleToRawLongBits(((Number) tag.value).doubleValue()));
            case 7 -> {
                byte[] data = (byte[]) tag.value;
                // Same 1,000,000 ceiling that length() enforces when reading, so written arrays
                // can be read back.
                if (data.length > 1_000_000)
                    throw new IOException("Tableau NBT trop long.");
                out.writeInt(data.length);
                out.write(data);
            }
            case 8 -> out.writeUTF((String) tag.value);
            case 9 -> {
                ListTag list = (ListTag) tag.value;
                // Mirrors the reader: list type ids stay within 0 to 12 and a type 0 list must be
                // empty.
                if (list.type < 0 || list.type > 12 || (list.type == 0 && !list.items.isEmpty()))
                    throw new IOException("Type de liste invalide.");
                out.writeByte(list.type);
                out.writeInt(list.items.size());
                for (Tag item : list.items) {
                    // Every item must be non-null and carry exactly the list's type, since one
                    // type byte is written for all of them.
                    if (item == null || item.type != list.type)
                        throw new IOException("Liste NBT hétérogène.");
                    writeTag(out, item, depth + 1, budget);
                }
            }
            case 10 -> {
                for (Map.Entry<String, Tag> entry : map(tag).entrySet()) {
                    // A value of type 0 would be written as the end marker and cut the compound
                    // short when read back.
                    if (entry.getValue() == null || entry.getValue().type == 0)
                        throw new IOException("TAG_End nommé invalide.");
                    out.writeByte(entry.getValue().type);
                    out.writeUTF(entry.getKey());
                    writeTag(out, entry.getValue(), depth + 1, budget);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] data = (int[]) tag.value;
                if (data.length > 1_000_000)
                    throw new IOException("Tableau NBT trop long.");
                out.writeInt(data.length);
                for (int value : data) {
                    out.writeInt(value);
                }
            }
            case 12 -> {
                long[] data = (long[]) tag.value;
                if (data.length > 1_000_000)
                    throw new IOException("Tableau NBT trop long.");
                out.writeInt(data.length);
                for (long value : data) {
                    out.writeLong(value);
                }
            }
            default -> throw new IOException("Type NBT inconnu.");
        }
    }
}
