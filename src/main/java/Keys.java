/*
 * Keeps the player's settings, key bindings, names, song list and per-song high scores, and
 * persists them as one record in the MIDP record store. save encodes every field into a byte
 * buffer, using little-endian ints and length-prefixed UTF-8 strings, and saveStore writes that
 * buffer as record 1. load reads the same fields back in the same order, so the two must change
 * together. When no store exists, openOrCreate adds one sample name and three built-in songs and
 * saves them. Downloaded song files live in separate stores, one per file index, through saveFile,
 * readSong and deleteSong.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class Keys {
    /**
     * Holds only the settings record; each song file gets its own store named by its file index.
     */
    private static final String STORE_NAME = "MET_VOS_RMS";
    private static final byte FORMAT_VERSION = 1;
    /**
     * Starting size of the encode buffer. saveStore stores the whole buffer, not just the bytes
     * written, so every encoded field must fit in it or writeByte throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int BUFFER_SIZE = 10240;
    public boolean enabled = true;
    /**
     * score and the three count fields describe the current play and are zeroed by prepareSong;
     * none of them is saved.
     */
    public int score;
    public int selectedSong;
    /**
     * Holds the Metadata offers from the server; neither this nor deletable is written by save or
     * read by load.
     */
    public Vector onlineSongs;
    public Vector names;
    /**
     * Entry objects in list order. scoreTables holds a ScoreRecord[5] at the same index for each
     * entry, and save reads one table per entry, so the two vectors must stay the same length.
     */
    public Vector songs;
    public Vector deletable;
    public Vector scoreTables;
    public String selectedName;
    public int perfectCount;
    public int missCount;
    public int hitCount;
    static boolean showKeys = true;
    /**
     * Five key codes, one per lane in the order left, up, fire, down, right. They are static, so
     * every Keys instance shares them; savedKeyCodes holds the snapshot taken by startEditing.
     */
    static int[] keyCodes = new int[5];
    static int[] savedKeyCodes = new int[5];
    public byte volume = 100;
    /**
     * One cursor serves both decoding and encoding; openOrCreate and save each reset it to zero
     * before use.
     */
    private byte[] buffer;
    private int position;
    /**
     * Held only while a record-store call runs; every path closes it and sets it back to null.
     */
    private RecordStore store;

    public Keys() {
        this.names = new Vector();
        this.songs = new Vector();
        this.deletable = new Vector();
        this.scoreTables = new Vector();
        this.onlineSongs = new Vector();
        this.selectedName = "";
        this.selectedSong = 0;
        this.prepareSong();
        this.buffer = new byte[BUFFER_SIZE];
        this.clearLists();
        this.restoreDefaultKeys();
        try {
            this.load();
        }
        catch (Exception exception) {
            // A record that fails to decode may leave some fields already appended to the vectors.
            // The store is deleted and the lists and keys reset, so the second load finds no store
            // and rebuilds the defaults.
            this.deleteStore();
            this.clearLists();
            this.restoreDefaultKeys();
            this.load();
        }
    }

    public void onCreate() {
    }

    /**
     * Copies the current bindings so that restoreKeys can put them back when binding is cancelled.
     */
    public void startEditing() {
        for (int i = 0; i < 5; ++i) {
            savedKeyCodes[i] = keyCodes[i];
        }
    }

    public void prepareSong() {
        this.perfectCount = 0;
        this.hitCount = 0;
        this.missCount = 0;
        this.score = 0;
    }

    /**
     * Errors such as a missing store are ignored, so this can run before any save.
     */
    private void deleteStore() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception exception) {
        }
        System.out.println("RMS deleted successfully!");
    }

    /**
     * Returns false when the file's store cannot be deleted, for example when it does not exist.
     */
    public boolean deleteSong(int fileIndex) {
        try {
            RecordStore.deleteRecordStore("VOS_FILE_" + fileIndex);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Opens without creating, so a missing settings store yields 0 rather than an empty new store.
     */
    public int freeSpace() {
        int availableSize = 0;
        try {
            this.store = RecordStore.openRecordStore(STORE_NAME, false);
            availableSize = this.store.getSizeAvailable();
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception exception) {
        }
        return availableSize;
    }

    private boolean readBoolean() {
        // Only the byte 1 reads as true, matching what writeBoolean writes.
        return this.readByte() == 1;
    }

    private byte readByte() {
        // Reading past the end of the record throws ArrayIndexOutOfBoundsException, which makes
        // load throw.
        return this.buffer[this.position++];
    }

    private char readChar() {
        return (char)((char)this.readByte() & 0xFF | (char)this.readByte() << 8 & 0xFF00);
    }

    /**
     * When openOrCreate finds no store, it has already filled in and saved defaults, so nothing is
     * decoded. load only appends to the vectors and never clears them. Entries come first and then
     * one five-slot score table per entry, so the number of tables equals itemCount.
     */
    public void load() {
        if (!this.openOrCreate()) {
            return;
        }
        this.enabled = this.readBoolean();
        this.volume = this.readByte();
        for (int i = 0; i < 5; ++i) {
            keyCodes[i] = this.readInt();
        }
        showKeys = this.readBoolean();
        int nameCount = this.readInt();
        for (int i = 0; i < nameCount; ++i) {
            this.names.addElement(this.readString());
        }
        int itemCount = this.readInt();
        for (int i = 0; i < itemCount; ++i) {
            // Every field of this Entry is overwritten from the record below.
            Entry fileEntry = new Entry((byte)0, 0, "", "");
            fileEntry.kind = this.readByte();
            fileEntry.songId = this.readInt();
            fileEntry.label = this.readString();
            fileEntry.path = this.readString();
            fileEntry.fileIndex = this.readInt();
            this.songs.addElement(fileEntry);
        }
        for (int i = 0; i < itemCount; ++i) {
            ScoreRecord[] slots = new ScoreRecord[5];
            for (int j = 0; j < 5; ++j) {
                ScoreRecord slot = new ScoreRecord();
                slot.name = this.readString();
                slot.score = this.readInt();
                slot.hitRate = this.readByte();
                slots[j] = slot;
            }
            this.scoreTables.addElement(slots);
        }
    }

    private int readInt() {
        // Little-endian, low byte first. Masking each shifted byte drops the sign extension of the
        // signed byte. For example, bytes 0x34, 0x12, 0, 0 give 0x1234 = 4660, and four 0xFF bytes
        // give -1.
        return this.readByte() & 0xFF | this.readByte() << 8 & 0xFF00 | this.readByte() << 16 & 0xFF0000 | this.readByte() << 24 & 0xFF000000;
    }

    /**
     * Undoes the edits made since the last startEditing. Without a snapshot it copies the zeros
     * that savedKeyCodes starts with.
     */
    public void restoreKeys() {
        for (int i = 0; i < 5; ++i) {
            keyCodes[i] = savedKeyCodes[i];
        }
    }

    /**
     * Resets the read cursor and replaces buffer with the array of record 1. Any exception,
     * including a missing store, is treated as a first run: the defaults are added and saved, and
     * the false result tells load not to decode.
     */
    private boolean openOrCreate() {
        boolean exists;
        this.position = 0;
        try {
            this.store = RecordStore.openRecordStore(STORE_NAME, false);
            this.buffer = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
            exists = true;
        }
        catch (Exception exception) {
            exists = false;
            this.closeStore();
            // The defaults are appended to whatever the vectors already hold.
            this.names.addElement("SAMPLE-STUDIO");
            this.songs.addElement(new Entry((byte)1, 1001, "\u6b22\u4e50\u9882", "/mid/hls.pvf"));
            this.songs.addElement(new Entry((byte)1, 1002, "\u79cb\u65e5\u7684\u79c1\u8bed", "/mid/qr.pvf"));
            this.songs.addElement(new Entry((byte)1, 1004, "\u83ab\u65af\u79d1\u90ca\u5916\u7684\u665a\u4e0a", "/mid/msk.pvf"));
            // One empty five-slot table per built-in song keeps scoreTables parallel to songs.
            int musicCount = this.songs.size();
            for (int i = 0; i < musicCount; ++i) {
                ScoreRecord[] slots = new ScoreRecord[5];
                for (int j = 0; j < 5; ++j) {
                    slots[j] = new ScoreRecord();
                }
                this.scoreTables.addElement(slots);
            }
            this.save();
        }
        return exists;
    }

    private String readString() {
        String decoded;
        // The format is an int byte count followed by that many UTF-8 bytes; a count of 3 followed
        // by the bytes of LMT gives that name.
        int length = this.readInt();
        byte[] chars = new byte[length];
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = this.readByte();
        }
        try {
            decoded = new String(chars, "UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            decoded = null;
        }
        return decoded;
    }

    /**
     * A downloaded file is record 1 of its own store. A null result means that store is missing or
     * cannot be read.
     */
    public byte[] readSong(int fileIndex) {
        byte[] data;
        try {
            this.store = RecordStore.openRecordStore("VOS_FILE_" + fileIndex, false);
            data = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception exception) {
            data = null;
            this.closeStore();
        }
        return data;
    }

    private Entry loadPvfResource(String resourceName) {
        DataInputStream inputStream = null;
        InputStream resourceStream = null;
        try {
            resourceStream = this.getClass().getResourceAsStream(resourceName);
            inputStream = new DataInputStream(resourceStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        Entry fileEntry = new Entry((byte)1, 0, "", "");
        try {
            byte[] header = new byte[8];
            inputStream.readFully(header);
            String formatId = new String(header);
            if (!formatId.equals("zyj_PVF_")) {
                System.out.println("The file's format is not correct!");
                return null;
            }
            inputStream.skipBytes(4);
            inputStream.skipBytes(4);
            for (int byteShift = 0; byteShift < 4; ++byteShift) {
                fileEntry.songId |= (inputStream.readByte() & 0xFF) << 8 * byteShift;
            }
            byte[] nameBytes = new byte[20];
            inputStream.readFully(nameBytes);
            String fileName = new String(nameBytes, "UTF-8");
            if (fileName.equals("")) {
                fileEntry.label = resourceName;
            } else {
                fileEntry.label = fileName;
            }
            fileEntry.path = "/mid/" + resourceName;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        return fileEntry;
    }

    /**
     * deletable and onlineSongs are left untouched.
     */
    public void clearLists() {
        this.names.removeAllElements();
        this.songs.removeAllElements();
        this.scoreTables.removeAllElements();
    }

    public void restoreDefaultKeys() {
        // The slot order matches the lanes from left to right.
        Keys.keyCodes[0] = GameCanvas.ACTION_LEFT;
        Keys.keyCodes[1] = GameCanvas.ACTION_UP;
        Keys.keyCodes[2] = GameCanvas.ACTION_FIRE;
        Keys.keyCodes[3] = GameCanvas.ACTION_DOWN;
        Keys.keyCodes[4] = GameCanvas.ACTION_RIGHT;
    }

    private void writeBoolean(boolean value) {
        this.writeByte(value ? (byte)1 : 0);
    }

    private void writeByte(byte value) {
        this.buffer[this.position] = value;
        ++this.position;
    }

    private void writeChar(char value) {
        this.writeByte((byte)(value & 0xFF));
        this.writeByte((byte)((value & 0xFF00) >> 8));
    }

    /**
     * Overwrites the buffer from offset 0 in the order load reads. Bytes past the new end keep
     * their older contents, and saveStore stores those too.
     */
    public void save() {
        this.position = 0;
        this.writeBoolean(this.enabled);
        this.writeByte(this.volume);
        for (int i = 0; i < 5; ++i) {
            this.writeInt(keyCodes[i]);
        }
        this.writeBoolean(showKeys);
        int nameCount = this.names.size();
        this.writeInt(nameCount);
        for (int i = 0; i < nameCount; ++i) {
            this.writeString((String)this.names.elementAt(i));
        }
        int entryCount = this.songs.size();
        this.writeInt(entryCount);
        for (int i = 0; i < entryCount; ++i) {
            Entry fileEntry = (Entry)this.songs.elementAt(i);
            this.writeByte(fileEntry.kind);
            this.writeInt(fileEntry.songId);
            this.writeString(fileEntry.label);
            this.writeString(fileEntry.path);
            this.writeInt(fileEntry.fileIndex);
        }
        // One table per entry, read through elementAt, so scoreTables needs at least entryCount
        // elements.
        for (int i = 0; i < entryCount; ++i) {
            ScoreRecord[] slots = (ScoreRecord[])this.scoreTables.elementAt(i);
            for (int j = 0; j < 5; ++j) {
                this.writeString(slots[j].name);
                this.writeInt(slots[j].score);
                this.writeByte(slots[j].hitRate);
            }
        }
        this.saveStore();
    }

    private void writeInt(int value) {
        // Little-endian, low byte first: 4660 is written as 0x34, 0x12, 0, 0. The arithmetic shift
        // of the top byte sign-extends, but the byte cast keeps only the low eight bits.
        this.writeByte((byte)(value & 0xFF));
        this.writeByte((byte)((value & 0xFF00) >> 8));
        this.writeByte((byte)((value & 0xFF0000) >> 16));
        this.writeByte((byte)((value & 0xFF000000) >> 24));
    }

    private void saveStore() {
        try {
            // The new save replaces record 1 in place, so a failed write keeps the old one.
            this.store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store gets its first record, which becomes record 1.
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(this.buffer, 0, this.buffer.length);
            } else {
                this.store.setRecord(1, this.buffer, 0, this.buffer.length);
            }
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception e) {
            System.out.println("SAVE: " + e);
            this.closeStore();
        }
    }

    /**
     * Also called when store is null or already closed; the resulting exception is swallowed.
     */
    private void closeStore() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception e) {
        }
        this.store = null;
    }

    /**
     * Writes the UTF-8 byte count, not the character count, so non-ASCII text takes more bytes
     * than characters.
     */
    private void writeString(String text) {
        byte[] encoded = null;
        try {
            encoded = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
        }
        this.writeInt(encoded.length);
        for (int i = 0; i < encoded.length; ++i) {
            this.writeByte(encoded[i]);
        }
    }

    /**
     * Deleting first leaves the new store with only the one record, which becomes record 1 for
     * readSong. The delete error when no store existed is only printed, and a failed save gives no
     * result to the caller.
     */
    public void saveFile(int fileIndex, byte[] data) {
        try {
            RecordStore.deleteRecordStore("VOS_FILE_" + fileIndex);
        }
        catch (Exception e) {
            System.out.println("DELETE file: " + e);
        }
        try {
            this.store = RecordStore.openRecordStore("VOS_FILE_" + fileIndex, true);
            this.store.addRecord(data, 0, data.length);
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception e) {
            System.out.println("SAVE file: " + e);
        }
    }
}
