/*
 * Drives the main menu of a freshly booted phone. It covers movement and wrap-around over seven
 * items, the state each item opens, the help and about screens, exit, and the bubbles that the
 * list screens draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends PhoneTest {

	@Before
	public void boot() {
		phone = Phone.boot();
	}

	int item() {
		return phone.canvas.screenManager.selectedIndex;
	}

	@Test
	public void theMainMenuMovesWrapsPlaysItsMusicAndOpensEachItem() {
		Phone.until("the menu music", () -> phone.music() == Player.STARTED);
		phone.press(Phone.UP);
		// Up from item 0 wraps to the last item, 6.
		assertEquals(6, item());
		phone.press(Phone.DOWN);
		assertEquals(0, item());
		// 8 and 2 act like Down and Up.
		phone.press('8', '8');
		assertEquals(2, item());
		phone.press('2');
		assertEquals(1, item());

		// fire, 5 and the right soft key open the highlighted item
		int[] opens = { Phone.FIRE, '5', Phone.SOFT_RIGHT, Phone.FIRE, Phone.FIRE };
		// Items 2 and 4 both open state 8. open(2) returns to the menu before the next item is
		// tried.
		int[] screens = { 3, 6, 8, 7, 8 };
		for (int i = 0; i < 5; i++) {
			phone.canvas.screenManager.selectedIndex = i;
			phone.press(opens[i]);
			int screen = screens[i];
			Phone.until("item " + i + " opens state " + screen, () -> phone.screen() == screen);
			phone.open(2);
		}
	}

	@Test
	public void helpHasTwoPagesAndReturnsToItsItem() {
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.until("help", () -> phone.screen() == 7);
		// Two frames let the help screen load its images.
		phone.frames(2);
		assertNotNull("the help page's note images", phone.canvas.screenManager.menuCharSelectedImage);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.canvas.screenManager.pageRow);
		phone.press(Phone.UP);
		assertEquals(0, phone.canvas.screenManager.pageRow);
		phone.press(Phone.SOFT_RIGHT);
		Phone.until("the menu", () -> phone.screen() == 2);
		assertEquals(3, item());
	}

	@Test
	public void aboutScrollsItsLinesAndReturnsToItsItem() {
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.until("about", () -> phone.screen() == 8);
		for (int i = 0; i < 8; i++)
			phone.press(Phone.DOWN);
		// Seven of the twelve lines fit, so the offset stops at 12 - 7 = 5 however often Down is
		// pressed.
		assertEquals("twelve lines, seven shown", 5, phone.canvas.screenManager.scrollOffset);
		phone.press(Phone.UP);
		assertEquals(4, phone.canvas.screenManager.scrollOffset);
		phone.press(Phone.FIRE);
		Phone.until("the menu", () -> phone.screen() == 2);
		assertEquals(2, item());
	}

	@Test
	public void exitStopsTheSoundsAndEndsTheMidlet() {
		Thread loop = phone.canvas.thread;
		phone.press(Phone.UP);
		// Fire on item 6 is sent straight to the canvas's keyPressed.
		phone.canvas.keyPressed(Phone.FIRE);
		Phone.until("the frame loop to end", () -> !loop.isAlive());
		assertNotEquals(Player.STARTED, phone.music());
		Phone.until("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void theListScreensDrawTheirBubbles() {
		phone.press(Phone.FIRE);
		Phone.until("the names", () -> phone.screen() == 3);
		phone.frames(40);
		// The whole 176 x 204 back buffer is scanned for the bubble colour 0xa0dcff after forty
		// frames.
		int[] pixels = new int[176 * 204];
		phone.canvas.backBuffer.getRGB(pixels, 0, 176, 0, 0, 176, 204);
		int bubble = 0;
		for (int pixel : pixels)
			if ((pixel & 0xffffff) == 0xa0dcff)
				bubble++;
		assertTrue("bubble pixels: " + bubble, bubble > 40);
	}
}
