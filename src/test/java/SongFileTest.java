/*
 * Loads /mid/hls.pvf through the canvas both as a jar resource and as raw bytes, and checks that
 * both give the same song. It also checks that a damaged header is refused with a printed message,
 * and how a file cut off inside its last note is handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SongFileTest extends PhoneTest {

	@Before
	public void boot() {
		phone = Phone.boot();
	}

	static byte[] song() throws Exception {
		try (InputStream in = SongFileTest.class.getResourceAsStream("/mid/hls.pvf")) {
			return in.readAllBytes();
		}
	}

	static String describe(Song song) {
		Note first = (Note) song.entries.firstElement(), last = (Note) song.entries.lastElement();
		// Reduces a song to one line, so that two loads can be compared with a single
		// assertEquals.
		return song.entries.size() + " notes, " + song.duration + " ms, id " + song.songId + ", first " + (int) first.lane + "@" + first.time + ", last @" + last.time;
	}

	@Test
	public void aSongLoadsFromTheJarAndFromTheRecordStoreAlike() throws Exception {
		Song jar = phone.canvas.loadResource("/mid/hls.pvf");
		Song store = phone.canvas.loadResourceBytes(song());
		assertEquals("26 notes, 16000 ms, id 1001, first 2@1500, last @13000", describe(jar));
		assertEquals(describe(jar), describe(store));
		assertNotNull(store.player);
	}

	@Test
	public void aFileWithoutTheHeaderIsRefused() throws Exception {
		byte[] bad = song();
		bad[0] = 'Z';
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The refusal is only reported by printing, so System.out is captured; the finally block
		// restores it even when an assert fails.
		System.setOut(new PrintStream(printed, true));
		try {
			assertNull(phone.canvas.loadResourceBytes(bad));
			// /bg.png lacks the header too, so a resource that is not a song file at all also
			// gives null.
			assertNull(phone.canvas.loadResource("/bg.png"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("The file's format is not correct!"));
	}

	@Test
	public void aNoteCutOffInItsTimeSpoilsTheFileAndOneCutOffLaterIsDropped() throws Exception {
		byte[] song = song();
		// Cutting 4 bytes leaves the last note's time incomplete and the whole file is refused.
		// Cutting 2 keeps that time, and only the last note is dropped, leaving 25.
		assertNull(phone.canvas.loadResourceBytes(Arrays.copyOf(song, song.length - 4)));
		assertEquals(25, phone.canvas.loadResourceBytes(Arrays.copyOf(song, song.length - 2)).entries.size());
	}
}
