/*
 * Checks the logo screen, state 14, on a fresh start: left alone it moves to the main menu after
 * at least 60 frames, while FIRE skips it in under 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTest {

	@Test
	public void theLogoTimesOutIntoTheMainMenu() {
		phone = Phone.start();
		assertEquals(14, phone.screen());
		Phone.until("the main menu", () -> phone.screen() == 2);
		assertTrue("frames on the logo: " + phone.canvas.frameCount, phone.canvas.frameCount >= 60);
	}

	@Test
	public void fireOnTheLogoOpensTheMainMenuSooner() {
		phone = Phone.start();
		phone.press(Phone.FIRE);
		Phone.until("the main menu", () -> phone.screen() == 2);
		assertTrue("frames on the logo: " + phone.canvas.frameCount, phone.canvas.frameCount < 30);
	}
}
