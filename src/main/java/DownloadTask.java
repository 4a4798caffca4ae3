/*
 * Runs one HTTP GET on a background thread, then either parses a binary song list into the game's
 * online song vector or saves a downloaded song file and registers it as a new song. A caller sets
 * the mode and URL through request and then calls begin, which runs run on a new thread; cancel
 * raises a flag that the read loop checks once per byte. Both modes read the body byte by byte,
 * turn a backslash followed by n into a newline, and then turn the text back into bytes with
 * ISO-8859-1. Results and failures reach the user only through the screen manager's dialog message
 * and the game's hints.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadTask implements Runnable {

    /**
     * Chosen by run: this mode fills keyData.onlineSongs and uses the byte cursor.
     */
    public static final byte MODE_LIST = 0;
    /**
     * Chosen by run: this mode writes the body to a new file slot and appends an Entry to songs
     * and to deletable.
     */
    public static final byte MODE_FILE = 1;

    GameCanvas game;
    Thread worker;
    /**
     * Set by cancel, cleared by request, and checked before each byte is read, so a cancelled
     * download keeps whatever has already arrived but never parses or saves it.
     */
    boolean cancelled = false;

    byte mode;
    String url = "";

    /**
     * Filled only in list mode; index is the read cursor that every read helper advances.
     */
    private byte[] bytes;
    private int index;

    public DownloadTask(GameCanvas game) {
        this.game = game;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Each call starts a fresh thread on this same object, so request must already have set mode
     * and url.
     */
    public void begin() {
        worker = new Thread(this);
        worker.start();
        worker.setPriority(4);
    }

    private boolean readFlag() {
        return readByte() == 1;
    }

    private byte readByte() {
        // There is no bounds check, so a body that is too short throws
        // ArrayIndexOutOfBoundsException, which run's catch turns into the list failure message.
        return bytes[index++];
    }

    private char readChar() {
        // Little-endian: the bytes 0x41, 0x00 give 'A'.
        return (char) (readByte() & 0xFF | readByte() << 8 & 0xFF00);
    }

    private int readInt() {
        // Little-endian with masks, because a byte such as 0xFF would otherwise sign-extend to -1
        // and fill the upper bits; the bytes 03 00 00 00 give 3.
        return readByte() & 0xFF | readByte() << 8 & 0xFF00 | readByte() << 16 & 0xFF0000 | readByte() << 24 & 0xFF000000;
    }

    private String readString() {
        // Strings are a little-endian int length followed by that many UTF-8 bytes; a negative
        // length throws NegativeArraySizeException on the next line.
        int len = readInt();
        byte[] data = new byte[len];
        for (int i = 0; i < data.length; i++) {
            data[i] = readByte();
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public void run() {
        if (this.mode == MODE_LIST) {
            try {
                HttpConnection httpConn = null;
                DataInputStream input = null;
                boolean escaped = false;
                try {
                    httpConn = (HttpConnection) Connector.open(this.url, Connector.READ, true);
                    httpConn.setRequestMethod(HttpConnection.GET);
                    httpConn.setRequestProperty("X-Online-Host", "www.sample-studio.example");
                    httpConn.setRequestProperty("Connection", "close");
                    // The response message is fetched and thrown away; the status check below uses
                    // the response code.
                    httpConn.getResponseMessage();

                    int respCode = httpConn.getResponseCode();
                    // On a status other than 200 the method returns early, and the finally block
                    // still closes the connection.
                    if (respCode != HttpConnection.HTTP_OK) {
                        this.game.screenManager.dialogMessage = "连接失败,请返回.";
                        this.game.setHints("", "返回");
                        return;
                    }

                    input = new DataInputStream(httpConn.openInputStream());

                    // Decode "\n" escape sequences from the response body
                    int c;
                    String respStr = "";
                    // Examples: '\' 'n' 'a' gives "\na", and '\' 'x' keeps both characters as
                    // "\x". A backslash after another backslash only re-arms the flag, and a
                    // trailing backslash at the end of the stream is dropped.
                    while (!this.cancelled && (c = input.read()) != -1) {
                        if (c == '\\') {
                            escaped = true;
                            continue;
                        }
                        if (c == 'n' && escaped) {
                            respStr = respStr + "\n";
                            escaped = false;
                            continue;
                        }
                        if (escaped) {
                            respStr = respStr + "\\" + (char) c;
                            escaped = false;
                            continue;
                        }
                        respStr = respStr + (char) c;
                        escaped = false;
                    }

                    // A cancelled read skips parsing but still falls through to clear the
                    // downloading flag.
                    if (!this.cancelled) {
                        // Each char of respStr holds one byte of the body, which ISO-8859-1 gives back
                        this.bytes = respStr.getBytes("ISO-8859-1");
                        this.index = 0;
                        // The count is checked before the old list is cleared, so a negative count
                        // leaves the previous list as it was.
                        int count = readInt();
                        if (count < 0) {
                            this.game.screenManager.dialogMessage = "下载列表信息有误,请返回.";
                            this.game.setHints("", "返回");
                            return;
                        }
                        this.game.keyData.onlineSongs.removeAllElements();
                        for (int i = 0; i < count; i++) {
                            Metadata entry = new Metadata();
                            entry.name = readString();
                            entry.url = readString();
                            entry.level = readString();
                            // Size arrives as decimal text; text that is not a number throws
                            // NumberFormatException, which the catch below handles.
                            entry.size = Integer.parseInt(readString());
                            entry.sizeText = readString();
                            entry.songId = readString();
                            entry.length = readString();
                            this.game.keyData.onlineSongs.addElement(entry);
                        }
                    }
                    this.game.screenManager.downloading = false;
                    return;
                } catch (Exception e) {
                    this.game.screenManager.dialogMessage = "下载更新列表失败,请返回.";
                    this.game.setHints("返回", "");
                    return;
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (httpConn != null) {
                        httpConn.close();
                    }
                }
            } catch (Exception e) {
                this.game.screenManager.dialogMessage = "下载更新列表失败,请返回.";
                this.game.setHints("", "返回");
                return;
            }
        }
        else if (this.mode == MODE_FILE) {
            try {
                HttpConnection httpConn = null;
                DataInputStream input = null;
                boolean escaped = false;
                try {
                    httpConn = (HttpConnection) Connector.open(this.url, Connector.READ, true);
                    httpConn.setRequestMethod(HttpConnection.GET);
                    httpConn.setRequestProperty("X-Online-Host", "www.sample-studio.example");
                    httpConn.setRequestProperty("Connection", "close");
                    httpConn.getResponseMessage();

                    int respCode = httpConn.getResponseCode();
                    if (respCode != HttpConnection.HTTP_OK) {
                        this.game.screenManager.dialogMessage = "连接失败,请返回.";
                        this.game.setHints("", "返回");
                        return;
                    }

                    input = new DataInputStream(httpConn.openInputStream());

                    // Decode "\n" escape sequences from the response body
                    int c;
                    String respStr = "";
                    while (!this.cancelled && (c = input.read()) != -1) {
                        if (c == '\\') {
                            escaped = true;
                            continue;
                        }
                        if (c == 'n' && escaped) {
                            respStr = respStr + "\n";
                            escaped = false;
                            continue;
                        }
                        if (escaped) {
                            respStr = respStr + "\\" + (char) c;
                            escaped = false;
                            continue;
                        }
                        respStr = respStr + (char) c;
                        escaped = false;
                    }

                    if (!this.cancelled) {
                        this.game.screenManager.dialogMessage = "下载成功,正在保存.";
                        // The new file index is one more than the largest fileIndex among
                        // deletable entries: indexes 2 and 5 give 6, and an empty vector gives 1.
                        int maxIndex = 0;
                        for (int i = 0; i < this.game.keyData.deletable.size(); i++) {
                            if (((Entry) this.game.keyData.deletable.elementAt(i)).fileIndex > maxIndex) {
                                maxIndex = ((Entry) this.game.keyData.deletable.elementAt(i)).fileIndex;
                            }
                        }
                        // The file is saved before the vectors are updated, so a failure in the
                        // lines below can leave a saved file that no Entry refers to.
                        this.game.keyData.saveFile(maxIndex + 1, respStr.getBytes("ISO-8859-1"));
                        Metadata
                                selected = (Metadata) this.game.keyData.onlineSongs.elementAt((this.game.screenManager.pageRow * 3) + this.game.screenManager.selectedIndex);
                        Entry newEntry = new Entry((byte) 0, Integer.parseInt(selected.songId), selected.name, selected.url);
                        newEntry.fileIndex = maxIndex + 1;
                        this.game.keyData.songs.addElement(newEntry);
                        this.game.keyData.deletable.addElement(newEntry);

                        // Each new song gets five fresh score records, added to scoreTables before
                        // keyData is saved.
                        ScoreRecord[] slots = new ScoreRecord[5];
                        for (int j = 0; j < 5; j++) {
                            slots[j] = new ScoreRecord();
                        }
                        this.game.keyData.scoreTables.addElement(slots);
                        this.game.keyData.save();
                        this.game.screenManager.dialogMessage = "下载成功，已保存，请点确定返回.";
                        this.game.setHints("确定", "");
                        return;
                    }
                    // Reached only when the download was cancelled: nothing is saved and no
                    // message is set.
                    return;
                } catch (Exception e) {
                    this.game.screenManager.dialogMessage = "下载文件失败,请返回.";
                    this.game.setHints("", "返回");
                    return;
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (httpConn != null) {
                        httpConn.close();
                    }
                }
            } catch (Exception e) {
                this.game.screenManager.dialogMessage = "下载文件失败,请返回.";
                this.game.setHints("", "返回");
                return;
            }
        }
    }

    /**
     * Only stores the parameters and clears the cancel flag; begin must be called afterwards to
     * start the download.
     */
    public void request(byte mode, String url) {
        this.mode = mode;
        this.url = url;
        this.cancelled = false;
    }
}
