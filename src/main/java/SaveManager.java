import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class SaveManager {
    private static final String STORE_NAME = "MET_VOS_RMS";
    private static final byte FORMAT_VERSION = 1;
    private static final int BUFFER_SIZE = 10240;
    public boolean enabled = true;
    public int counter;
    public int cursor;
    public Vector listEntries;
    public Vector names;
    public Vector musicEntries;
    public Vector fileEntries;
    public Vector slotGroups;
    public String label;
    public int offset;
    public int flags;
    public int state;
    static boolean initialized = true;
    static int[] LEVEL_THRESHOLDS = new int[5];
    static int[] DEFAULT_THRESHOLDS = new int[5];
    public byte difficulty = 100;
    private byte[] buffer;
    private int position;
    private RecordStore store;

    public SaveManager() {
        this.names = new Vector();
        this.musicEntries = new Vector();
        this.fileEntries = new Vector();
        this.slotGroups = new Vector();
        this.listEntries = new Vector();
        this.label = "";
        this.cursor = 0;
        this.resetCounters();
        this.buffer = new byte[BUFFER_SIZE];
        this.clearLists();
        this.initThresholds();
        try {
            this.load();
        }
        catch (Exception exception) {
            this.deleteStore();
        }
    }

    public void onCreate() {
    }

    public void backupThresholds() {
        for (int i = 0; i < 5; ++i) {
            DEFAULT_THRESHOLDS[i] = LEVEL_THRESHOLDS[i];
        }
    }

    public void resetCounters() {
        this.offset = 0;
        this.state = 0;
        this.flags = 0;
        this.counter = 0;
    }

    private void deleteStore() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception exception) {
        }
        System.out.println("RMS deleted successfully!");
    }

    public boolean deleteFile(int fileIndex) {
        try {
            RecordStore.deleteRecordStore("VOS_FILE_" + fileIndex);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    public int getStoreSize() {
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
        return this.readByte() == 1;
    }

    private byte readByte() {
        return this.buffer[this.position++];
    }

    private char readChar() {
        return (char)((char)this.readByte() & 0xFF | (char)this.readByte() << 8 & 0xFF00);
    }

    public void load() {
        if (!this.openOrCreate()) {
            return;
        }
        this.enabled = this.readBoolean();
        this.difficulty = this.readByte();
        for (int i = 0; i < 5; ++i) {
            LEVEL_THRESHOLDS[i] = this.readInt();
        }
        initialized = this.readBoolean();
        int nameCount = this.readInt();
        for (int i = 0; i < nameCount; ++i) {
            this.names.addElement(this.readString());
        }
        int itemCount = this.readInt();
        for (int i = 0; i < itemCount; ++i) {
            FileEntry fileEntry = new FileEntry((byte)0, 0, "", "");
            fileEntry.type = this.readByte();
            fileEntry.id = this.readInt();
            fileEntry.name = this.readString();
            fileEntry.path = this.readString();
            fileEntry.index = this.readInt();
            this.musicEntries.addElement(fileEntry);
        }
        for (int i = 0; i < itemCount; ++i) {
            SlotInfo[] slots = new SlotInfo[5];
            for (int j = 0; j < 5; ++j) {
                SlotInfo slot = new SlotInfo();
                slot.title = this.readString();
                slot.value = this.readInt();
                slot.kind = this.readByte();
                slots[j] = slot;
            }
            this.slotGroups.addElement(slots);
        }
    }

    private int readInt() {
        return this.readByte() & 0xFF | this.readByte() << 8 & 0xFF00 | this.readByte() << 16 & 0xFF0000 | this.readByte() << 24 & 0xFF000000;
    }

    public void restoreThresholds() {
        for (int i = 0; i < 5; ++i) {
            LEVEL_THRESHOLDS[i] = DEFAULT_THRESHOLDS[i];
        }
    }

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
            this.names.addElement("SAMPLE-STUDIO");
            this.musicEntries.addElement(new FileEntry((byte)1, 1001, "\u6b22\u4e50\u9882", "/mid/hls.pvf"));
            this.musicEntries.addElement(new FileEntry((byte)1, 1002, "\u79cb\u65e5\u7684\u79c1\u8bed", "/mid/qr.pvf"));
            this.musicEntries.addElement(new FileEntry((byte)1, 1004, "\u83ab\u65af\u79d1\u90ca\u5916\u7684\u665a\u4e0a", "/mid/msk.pvf"));
            int musicCount = this.musicEntries.size();
            for (int i = 0; i < musicCount; ++i) {
                SlotInfo[] slots = new SlotInfo[5];
                for (int j = 0; j < 5; ++j) {
                    slots[j] = new SlotInfo();
                }
                this.slotGroups.addElement(slots);
            }
            this.save();
        }
        return exists;
    }

    private String readString() {
        String decoded;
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

    public byte[] loadFile(int fileIndex) {
        byte[] data;
        try {
            this.store = RecordStore.openRecordStore("VOS_FILE_" + fileIndex, false);
            data = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception exception) {
            data = null;
        }
        return data;
    }

    private FileEntry loadPvfResource(String resourceName) {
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
        FileEntry fileEntry = new FileEntry((byte)1, 0, "", "");
        try {
            byte[] header = new byte[8];
            inputStream.read(header);
            String formatId = new String(header);
            if (!formatId.equals("zyj_PVF_")) {
                System.out.println("The file's format is not correct!");
                return null;
            }
            inputStream.skipBytes(4);
            inputStream.skipBytes(4);
            for (int byteShift = 0; byteShift < 4; ++byteShift) {
                fileEntry.id |= (inputStream.readByte() & 0xFF) << 8 * byteShift;
            }
            byte[] nameBytes = new byte[20];
            inputStream.read(nameBytes);
            String fileName = new String(nameBytes, "UTF-8");
            if (fileName.equals("")) {
                fileEntry.name = resourceName;
            } else {
                fileEntry.name = fileName;
            }
            fileEntry.path = "/mid/" + resourceName;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        return fileEntry;
    }

    public void clearLists() {
        this.names.removeAllElements();
        this.musicEntries.removeAllElements();
        this.slotGroups.removeAllElements();
    }

    public void initThresholds() {
        SaveManager.LEVEL_THRESHOLDS[0] = 2048;
        SaveManager.LEVEL_THRESHOLDS[1] = 1024;
        SaveManager.LEVEL_THRESHOLDS[2] = 4096;
        SaveManager.LEVEL_THRESHOLDS[3] = 16384;
        SaveManager.LEVEL_THRESHOLDS[4] = 8192;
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

    public void save() {
        this.position = 0;
        this.writeBoolean(this.enabled);
        this.writeByte(this.difficulty);
        for (int i = 0; i < 5; ++i) {
            this.writeInt(LEVEL_THRESHOLDS[i]);
        }
        this.writeBoolean(initialized);
        int nameCount = this.names.size();
        this.writeInt(nameCount);
        for (int i = 0; i < nameCount; ++i) {
            this.writeString((String)this.names.elementAt(i));
        }
        int entryCount = this.musicEntries.size();
        this.writeInt(entryCount);
        for (int i = 0; i < entryCount; ++i) {
            FileEntry fileEntry = (FileEntry)this.musicEntries.elementAt(i);
            this.writeByte(fileEntry.type);
            this.writeInt(fileEntry.id);
            this.writeString(fileEntry.name);
            this.writeString(fileEntry.path);
            this.writeInt(fileEntry.index);
        }
        for (int i = 0; i < entryCount; ++i) {
            SlotInfo[] slots = (SlotInfo[])this.slotGroups.elementAt(i);
            for (int j = 0; j < 5; ++j) {
                this.writeString(slots[j].title);
                this.writeInt(slots[j].value);
                this.writeByte(slots[j].kind);
            }
        }
        this.saveStore();
    }

    private void writeInt(int value) {
        this.writeByte((byte)(value & 0xFF));
        this.writeByte((byte)((value & 0xFF00) >> 8));
        this.writeByte((byte)((value & 0xFF0000) >> 16));
        this.writeByte((byte)((value & 0xFF000000) >> 24));
    }

    private void saveStore() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e) {
            System.out.println("DELETE: " + e);
        }
        try {
            this.store = RecordStore.openRecordStore(STORE_NAME, true);
            this.store.addRecord(this.buffer, 0, this.buffer.length);
            this.store.closeRecordStore();
            this.store = null;
        }
        catch (Exception e) {
            System.out.println("SAVE: " + e);
        }
    }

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
