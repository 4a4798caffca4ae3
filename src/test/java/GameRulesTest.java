/*
 * Judges the notes of /mid/hls.pvf by calling update one frame at a time with a chosen distance
 * between a note and the hit line. Each test boots a fresh phone but plays on its own canvas,
 * whose countdown is zeroed so that the first frame already judges. hold and release press a
 * note's lane key directly on that canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The play screen's rules, frame by frame: a second canvas of the running game, built by its own
 * constructor, plays /mid/hls.pvf while the test sets the song clock before each frame.
 */
public class GameRulesTest extends PhoneTest {
	/**
	 * The default lane order: left, up, fire, down, right.
	 */
	static final int[] LANE_KEYS = { Phone.LEFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.RIGHT };

	GameCanvas bench;

	@Before
	public void loadTheSong() {
		phone = Phone.boot();
		bench = new GameCanvas(phone.midlet);
		bench.song = bench.loadResource("/mid/hls.pvf");
		bench.gameScreen.loadImages();
		bench.gameScreen.reset();
		bench.gameScreen.countdown = 0;
	}

	Note note(int i) {
		return (Note) bench.song.entries.elementAt(i);
	}

	/** One frame with the note's distance from the hit line (timeDiff, 30 ms a row) set to d. */
	byte frame(Note note, int d) {
		// Working back from the wanted distance, the current time minus offsetTime equals
		// note.time + 20 - d + 120. A larger d therefore sets the clock earlier and places the
		// note higher above the line.
		bench.gameScreen.offsetTime = System.currentTimeMillis() - (note.time + 20 - d) - 120;
		return bench.gameScreen.update();
	}

	void hold(Note note) {
		bench.keyPressed(LANE_KEYS[note.lane]);
	}

	void release(Note note) {
		bench.keyReleased(LANE_KEYS[note.lane]);
	}

	@Test
	public void perfectAndGoodWindowsMissesAndTheStreakBonus() {
		Keys keys = bench.keyData;
		hold(note(0));
		// 105 ms is row 3, since 105 / 30 rounds down to 3, and is not yet judged; 75 ms is row 2,
		// a good worth 20.
		frame(note(0), 105);
		assertEquals("row 3 is not yet judged", 0, note(0).state);
		frame(note(0), 75);
		assertEquals("row 2 is good", 3, note(0).state);
		assertEquals(20, keys.score);
		release(note(0));

		hold(note(1));
		frame(note(1), 15);
		assertEquals("row 0 is perfect", 1, note(1).state);
		// As the second hit of a streak, the perfect adds 50: 20 + 50 = 70.
		assertEquals("the second hit of a streak", 70, keys.score);
		release(note(1));

		frame(note(2), -135);
		assertEquals(0, note(2).state);
		frame(note(2), -165);
		// -165 ms truncates to row -5, beyond the last judged row; at -135 ms the row is -4.
		assertEquals("past row -4 unhit is a miss", 4, note(2).state);

		hold(note(3));
		frame(note(3), -135);
		assertEquals("row -4 is still perfect", 1, note(3).state);
		// After the miss the perfect adds only 40: 70 + 40 = 110.
		assertEquals("the miss ended the streak", 110, keys.score);
		assertEquals("1 good, 2 perfect, 1 miss", "1 2 1", keys.hitCount + " " + keys.perfectCount + " " + keys.missCount);
	}

	@Test
	public void aChordShowsItsFirstNoteRedAndOnlyThatOneIsJudged() {
		Note first = note(6), partner = note(7);
		assertEquals(first.time, partner.time);
		frame(first, 300);
		// 300 ms above the line at 6 px a row of 30 ms: y = 164 - 60 - 10
		int[] pixel = new int[1];
		// x lies 5 px into the note's 35 px lane.
		bench.backBuffer.getRGB(pixel, 0, 1, first.lane * 35 + 5, 97, 1, 1);
		assertEquals("the red note", 0xff6000, pixel[0] & 0xffffff);
		bench.backBuffer.getRGB(pixel, 0, 1, partner.lane * 35 + 5, 97, 1, 1);
		assertEquals("the green note", 0x20c840, pixel[0] & 0xffffff);

		bench.keyData.prepareSong();
		hold(partner);
		frame(first, 15);
		// Only the chord's first note takes a key, so holding the partner's lane leaves both notes
		// unjudged.
		assertEquals("the partner alone is not judged", 0, partner.state + first.state);
		release(partner);
		hold(first);
		frame(first, 15);
		assertEquals(1, first.state);
		assertEquals("marked with the same result", 1, partner.state);
		// Both chord notes count as perfects, 40 each, after prepareSong zeroed the score.
		assertEquals("2 80", bench.keyData.perfectCount + " " + bench.keyData.score);
	}

	@Test
	public void aTouchBetweenFramesHitsTheNoteOfItsLane() {
		Note note = note(0);
		// lane * 35 + 17 is the middle of the lane.
		bench.gameScreen.setLane(note.lane * 35 + 17, 150);
		frame(note, 15);
		assertEquals(1, note.state);
	}

	@Test
	public void theResultsComeThirtyFramesAfterTheSongsLength() {
		Note end = new Note();
		end.time = bench.song.duration;
		// At 1520 ms before the end, endTimer has not started.
		frame(end, 1520);
		assertEquals("more than a second left", 0, bench.gameScreen.endTimer);
		for (int i = 1; i <= 30; i++)
			assertEquals("frame " + i, 1, frame(end, 520));
		assertEquals(2, frame(end, 520));
	}
}
