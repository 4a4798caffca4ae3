/*
 * Opens the tutorial from the main menu with UP, UP, FIRE and walks its steps with the soft keys.
 * It checks the hit, fail and retry paths, and where each way out leaves the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest extends PhoneTest {

	@Before
	public void openTheTutorial() {
		phone = Phone.boot();
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.until("the tutorial", () -> phone.canvas.state == GameCanvas.STATE_TUTORIAL && phone.canvas.tutorial.step == TutorialScreen.STEP_WELCOME);
	}

	byte step() {
		return phone.canvas.tutorial.step;
	}

	/** Holds the lane key from the moment the falling note is about to reach the line. */
	void hitAtTheLine(int keyCode) {
		// The key goes down once elapsed reaches 750 and stays held until the step turns to
		// STEP_PAD1_OK, which marks success in both rounds.
		Phone.until("the note near the line", () -> phone.canvas.tutorial.elapsed >= 750);
		phone.canvas.keyPressed(keyCode);
		Phone.until("the hit to be judged", () -> step() == TutorialScreen.STEP_PAD1_OK);
		phone.canvas.keyReleased(keyCode);
	}

	@Test
	public void bothRoundsWithAFailedRetryEndOnTheMenuItem() {
		// Two right soft-key presses get past the first two steps to round one's timing step.
		phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(TutorialScreen.STEP_PAD1_TIMING, step());
		hitAtTheLine(Phone.UP);

		phone.press(Phone.SOFT_RIGHT);
		assertEquals(TutorialScreen.STEP_PAD2_INTRO, step());
		phone.press(Phone.SOFT_RIGHT);
		// With no key pressed, round two also ends in STEP_PAD1_FAIL.
		Phone.until("the round to fail", () -> step() == TutorialScreen.STEP_PAD1_FAIL);
		// On the fail step the left soft key retries the round, going back to its intro.
		phone.press(Phone.SOFT_LEFT);
		assertEquals("retry round two", TutorialScreen.STEP_PAD2_INTRO, step());
		phone.press(Phone.SOFT_RIGHT);
		// Round two's key is the character code '8', not one of the negative game keys.
		hitAtTheLine('8');

		phone.press(Phone.SOFT_RIGHT);
		assertEquals(TutorialScreen.STEP_PAD2_END, step());
		phone.press(Phone.SOFT_RIGHT);
		// Finishing the tutorial returns to the main menu with item 5 selected.
		Phone.until("the menu on item 5", () -> phone.canvas.state == GameCanvas.STATE_SCREEN && phone.screen() == 2 && phone.canvas.screenManager.selectedIndex == 5);
	}

	@Test
	public void aWrongLaneNeverPassesAndTheLeftSoftKeyEndsIt() {
		phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		// Round one is passed with UP, so holding LEFT can only lead to the fail step.
		phone.canvas.keyPressed(Phone.LEFT);
		Phone.until("the round to fail", () -> step() == TutorialScreen.STEP_PAD1_FAIL);
		phone.canvas.keyReleased(Phone.LEFT);
		phone.press(Phone.SOFT_RIGHT);
		// After the right soft key leaves the fail step, the left soft key ends the tutorial.
		phone.press(Phone.SOFT_LEFT);
		Phone.until("the menu", () -> phone.canvas.state == GameCanvas.STATE_SCREEN && phone.screen() == 2);
	}
}
