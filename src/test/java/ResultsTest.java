/*
 * Checks the results screen that follows quitting the first song: its soft keys, where a score
 * lands in the first high-score table, which jingle plays, and that a placed record survives a
 * relaunch. fillTable sets known records in place. resultsFor then writes a score and a perfect
 * count into Keys and reopens screen 5, so that the table is ranked again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;

import org.junit.Before;
import org.junit.Test;

public class ResultsTest extends PhoneTest {

	@Before
	public void quitTheFirstSong() {
		phone = Phone.boot();
		phone.playTheFirstSong();
		phone.press(Phone.SOFT_LEFT);
		phone.results();
	}

	ScoreRecord[] table() {
		return (ScoreRecord[]) phone.canvas.keyData.scoreTables.elementAt(0);
	}

	/** The length in ticks of the jingle playing: 7.mid 1200, 5.mid 900, 6.mid 600. */
	long jingle() throws Exception {
		Player player = phone.canvas.sound.midPlayer;
		Phone.until("the jingle", () -> player.getState() == Player.STARTED);
		// The player's runtime class keeps its javax.sound.midi Sequence in a field named
		// sequence, read here by reflection; its tick length tells the jingles apart.
		java.lang.reflect.Field sequence = player.getClass().getDeclaredField("sequence");
		sequence.setAccessible(true);
		return ((Sequence) sequence.get(player)).getTickLength();
	}

	void jingleEnds() {
		Player player = phone.canvas.sound.midPlayer;
		// Any state other than STARTED counts, so a jingle that stopped and one that was closed
		// both end the wait.
		Phone.until("the jingle to end", () -> player.getState() != Player.STARTED);
	}

	/** The results screen again for a score and a hit rate out of the song's 26 notes. */
	void resultsFor(int score, int notesHit) {
		Keys keys = phone.canvas.keyData;
		keys.score = score;
		// The hit rate comes from perfectCount out of 26: 21 gives 2100 / 26 = 80 and 24 gives 92.
		keys.perfectCount = notesHit;
		phone.open(5);
		phone.results();
	}

	void fillTable() {
		int[] scores = { 500, 300, 100 };
		for (int i = 0; i < 3; i++) {
			// Overwrites the three records of table 0 in place, so each test ranks against 500,
			// 300 and 100, all at rate 80, whatever was stored before.
			table()[i].name = "P" + i;
			table()[i].score = scores[i];
			table()[i].hitRate = 80;
		}
	}

	String table(int i) {
		return table()[i].name + " " + table()[i].score + " " + table()[i].hitRate;
	}

	@Test
	public void theRightSoftKeyPlaysTheSongAgainAndFireGoesBackToTheList() throws Exception {
		// Quitting at once leaves the hit rate under 60%, which plays the 600-tick jingle.
		assertEquals("below 60%", 600, jingle());
		jingleEnds();
		Song song = phone.canvas.song;
		phone.press(Phone.SOFT_RIGHT);
		Phone.until("the play screen", () -> phone.canvas.state == GameCanvas.STATE_GAME);
		// The replay loads the song afresh instead of reusing the finished one.
		assertNotSame(song, phone.canvas.song);
		assertEquals(26, phone.canvas.song.entries.size());
		phone.press(Phone.SOFT_LEFT);
		phone.results();
		jingleEnds();
		phone.press(Phone.FIRE);
		Phone.until("the song list", () -> phone.screen() == 4);
	}

	@Test
	public void aNewScoreTakesItsPlaceAndShiftsTheOthersDown() throws Exception {
		fillTable();
		resultsFor(400, 21);
		// 400 goes between 500 and 300, and the old 100 drops off the three-place table.
		assertEquals("500 300 100 became", "P0 500 80/SAMPLE-STUDIO 400 80/P1 300 80", table(0) + "/" + table(1) + "/" + table(2));
		assertEquals(1, phone.canvas.screenManager.selectedIndex);
		assertEquals("another place", 900, jingle());

		// The record must have been written to the in-memory store, since restart rebuilds
		// everything else.
		phone.restart();
		assertEquals("SAMPLE-STUDIO 400 80", table(1));
	}

	@Test
	public void anEqualScoreGoesAboveOnlyWithABetterHitRate() throws Exception {
		fillTable();
		resultsFor(300, 21);
		// At rate 80 the score of 300 ties P1 on both score and rate, so it goes below: row 2.
		assertEquals(2, phone.canvas.screenManager.selectedIndex);
		fillTable();
		resultsFor(300, 24);
		// At rate 92 it beats P1's 80, so it goes above: row 1.
		assertEquals(1, phone.canvas.screenManager.selectedIndex);
		assertEquals("SAMPLE-STUDIO 300 92", table(1));
	}

	@Test
	public void aFirstPlaceGetsItsJingleAndALowScoreNoPlace() throws Exception {
		fillTable();
		resultsFor(50, 26);
		// Row 3 lies past the table's end: 50 gets no place, and P2 keeps the last one.
		assertEquals(3, phone.canvas.screenManager.selectedIndex);
		assertEquals("P2 100 80", table(2));
		resultsFor(900, 26);
		assertEquals(0, phone.canvas.screenManager.selectedIndex);
		// 900 beats 500 for first place, which plays the 1200-tick jingle.
		assertEquals(1200, jingle());
	}
}
