/*
 * Plays the first song from a freshly booted phone and checks judging, scoring, the high-score
 * table, restart, quit and pausing. Each test starts on the play screen through the @Before. hit
 * and musicStarts wait on the game's clock and the music player rather than sleeping for fixed
 * times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends PhoneTest {

	@Before
	public void chooseTheFirstSong() {
		phone = Phone.boot();
		phone.playTheFirstSong();
	}

	GameScreen game() {
		return phone.canvas.gameScreen;
	}

	Note note(int i) {
		// elementAt returns Object, hence the cast to Note.
		return (Note) phone.canvas.song.entries.elementAt(i);
	}

	void musicStarts() {
		Phone.until("the countdown to end", () -> game().countdown == 0);
		Phone.until("the music", () -> phone.canvas.song.player.getState() == Player.STARTED);
	}

	/** Holds the note's lane key from the frame before it reaches the line until it is judged. */
	void hit(int i) {
		Note note = note(i);
		// Waits until the note is less than 100 of timeNow's units from the line: a note at time
		// 1500 is pressed once timeNow passes 1400.
		Phone.until("note " + i + " near the line", () -> note.time - game().timeNow + 20 < 120);
		// Lanes 0 to 4 map to left, up, fire, down and right; any other lane would throw here.
		int key = new int[] { Phone.LEFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.RIGHT }[note.lane];
		phone.canvas.keyPressed(key);
		// A note's state leaves 0 once judged, so the key is held no longer than needed.
		Phone.until("note " + i + " judged", () -> note.state != 0);
		phone.canvas.keyReleased(key);
	}

	@Test
	public void aSongPlayedToItsEndOpensTheResults() {
		assertEquals("the song's notes", 26, phone.canvas.song.entries.size());
		// With countdown / 15 as the number shown, any countdown from 45 to 57 reads 3.
		Phone.until("a 3 of the countdown", () -> game().countdown < 58);
		assertEquals(3, game().countdown / 15);
		musicStarts();
		for (int i = 0; i < 26; i++) {
			if (i == 2)
				continue; // let it pass
			if (i > 0 && note(i).time == note(i - 1).time)
				continue; // the chord's partner is marked with its first note
			hit(i);
		}
		// State 4 marks the note that was let pass. The chord partners get state 1 through their
		// first note's hit, the same state as a perfect hit.
		assertEquals(4, note(2).state);
		assertEquals("a chord partner", 1, note(7).state);
		assertEquals("a chord partner", 1, note(17).state);
		phone.results();
		Keys keys = phone.canvas.keyData;
		// 25 is the 26 notes minus the one let pass; with no ordinary hits, every judged note
		// counted as perfect.
		assertEquals(25, keys.perfectCount);
		assertEquals(0, keys.hitCount);
		assertEquals(1, keys.missCount);
		// 40, 50, miss, 40, then 50 for each of the other 20 notes judged, and 40 for each partner
		assertEquals(1210, keys.score);
		ScoreRecord first = ((ScoreRecord[]) keys.scoreTables.elementAt(0))[0];
		// The hit rate is 25 perfect notes out of 26, 2500 / 26 = 96 after truncation.
		assertEquals("SAMPLE-STUDIO 1210 96%", first.name + " " + first.score + " " + first.hitRate + "%");
		// selectedIndex 0 shows that the new record took the top row.
		assertEquals("the new record's place", 0, phone.canvas.screenManager.selectedIndex);
	}

	@Test
	public void restartClearsTheScoreAndPlaysFromTheTopAndQuitOpensTheResults() {
		musicStarts();
		hit(0);
		assertTrue(phone.canvas.keyData.score > 0);
		// The right soft key during play restarts the song: the score and the note states are
		// cleared.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.canvas.keyData.score);
		assertEquals(0, note(0).state);
		// getMediaTime is in microseconds, so under 100000 means within the first tenth of a
		// second.
		assertTrue("the music rewound", phone.canvas.song.player.getMediaTime() < 100000);
		musicStarts();
		hit(0);
		phone.press(Phone.SOFT_LEFT);
		phone.results();
		assertEquals(26, phone.canvas.song.entries.size());
		// Only the hit made after the restart is counted, which shows the counts were cleared.
		assertEquals(1, phone.canvas.keyData.perfectCount);
	}

	@Test
	public void anInterruptionPausesTheSongUntilTheRightSoftKeyRestartsIt() {
		musicStarts();
		// hideNotify and showNotify are called directly, as the platform would call them when the
		// canvas loses and regains the screen.
		phone.canvas.hideNotify();
		assertTrue(game().paused);
		// PREFETCHED rather than CLOSED: the player is stopped but kept, ready to start again.
		assertEquals(Player.PREFETCHED, phone.canvas.song.player.getState());
		phone.canvas.showNotify();
		long paused = game().timeNow;
		phone.frames(5);
		assertEquals("the clock stands still", paused, game().timeNow);
		assertEquals("重新开始", phone.canvas.topHint);
		assertEquals("no quitting while paused", "", phone.canvas.bottomHint);
		phone.press(Phone.SOFT_RIGHT);
		// A countdown above 50 shows that it was started over rather than resumed.
		assertTrue(!game().paused && game().countdown > 50);
		musicStarts();
	}
}
