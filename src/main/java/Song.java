/*
 * Holds one loaded song: its bytes, note entries, duration and a MIDP Player. play starts the
 * player and reports whether that worked. stop pauses it, deallocate stops it and frees its
 * resources, and release closes it and drops the data and entries.
 */
import java.util.Vector;

import javax.microedition.media.Player;

public class Song {

    // Audio format
    short format;
    // Audio data
    byte[] data;
    int midiSize;
    int songId;
    // State variables
    Player player;

    String fileName;
    String contentType;
    String url;
    String name;

    byte[] buffer;

    /**
     * Song length in milliseconds; the download test song shown as 0:15 has 15000.
     */
    int duration;
    /**
     * Holds the song's Note objects, which the play tests read by index.
     */
    Vector entries;


    /**
     * Play a sound sample
     */
    public boolean play() {
        // Returns false when there is no player or start throws; the error is only printed.
        if (player != null) {
            try {
                player.start();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Release all sound datas
     */
    public void release() {
        if (player != null) {
            // If stop, deallocate or close throws, the later calls are skipped and player stays
            // non-null.
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {}
        }

        System.gc();
        data = null;
        System.gc();
        // entries must be non-null here, because it is cleared without a check.
        entries.removeAllElements();
        System.gc();
    }


    /**
     * Stop the playback
     */
    public void stop() {
        if (player != null) {
            try {
                // Player.stop pauses, and a later start resumes from the same media time.
                player.stop();
            } catch (Exception e) {}
        }
    }


    /**
     * Stops the player and releases its resources.
     */
    public void deallocate() {
        // Unlike release, the player is not closed here, so a later start can still use it.
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception e) {}
        }
    }
}
