/*
 * Tests the name screen, state 3, which Fire opens from a fresh boot holding the one sample name.
 * Names are typed by multi-tap: star starts a new name, repeated presses of a key cycle through
 * its letters, and another key or the pause moves the cursor on. Fire or the right soft key ends
 * typing, and the left soft key drops the name.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class NamesTest extends PhoneTest {

	@Before
	public void openTheNames() {
		phone = Phone.boot();
		phone.press(Phone.FIRE);
		Phone.until("the names", () -> phone.screen() == 3);
	}

	Vector names() {
		return phone.canvas.keyData.names;
	}

	ScreenManager screen() {
		return phone.canvas.screenManager;
	}

	/** Waits out the multi-tap pause, after which the cursor moves on. */
	void pause() {
		phone.frames(42);
	}

	@Test
	public void aNameTypedByMultiTapIsKeptAndChosenAndStaysAfterARestart() throws Exception {
		phone.press('*', '5', '5', '5', '6');
		assertEquals("5 cycles J K L, 6 moves on", "LM", names().lastElement());
		pause();
		// The A typed after the pause is gone by the end, so Left removes it before 8 gives T.
		phone.press('2', Phone.LEFT, '8', Phone.SOFT_RIGHT);
		assertEquals("LMT", names().lastElement());
		phone.press(Phone.FIRE);
		Phone.until("the song list", () -> phone.screen() == 4);
		assertEquals("LMT", phone.canvas.keyData.selectedName);

		phone.restart();
		// The sample name plus LMT, both read back from the store.
		assertEquals(2, names().size());
		assertEquals("LMT", names().elementAt(1));
	}

	@Test
	public void typingStopsAtSevenCharacters() {
		phone.press('*');
		// Alternating keys never cycles a letter, so each press adds one; of nine presses, only
		// seven letters are kept.
		for (int i = 0; i < 4; i++)
			phone.press('2', '3');
		phone.press('4', Phone.FIRE);
		assertEquals("ADADADA", names().lastElement());
	}

	@Test
	public void anEmptyNameIsDroppedAndAnExistingOneIsSelected() {
		phone.press('*', Phone.FIRE);
		assertEquals(1, names().size());
		phone.press('*', '2', Phone.FIRE, '*', '3', Phone.SOFT_LEFT);
		assertEquals(2, names().size());
		// Typing a name that already exists selects it instead of adding a copy.
		phone.press(Phone.UP, '*', '2', Phone.FIRE);
		assertEquals(2, names().size());
		assertEquals("A", phone.canvas.keyData.selectedName);
		assertEquals("the existing name is highlighted", 1, screen().selectedIndex);
	}

	@Test
	public void poundDeletesTheHighlightedNameOnYes() {
		phone.press('#');
		assertEquals("您确认要删除该用户名吗?", screen().dialogMessage);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1, names().size());
		phone.press('#', Phone.SOFT_RIGHT);
		assertEquals(0, names().size());
	}

	@Test
	public void theListPagesFourNamesAndWrapsAround() {
		for (char c = '2'; c <= '6'; c++)
			phone.press('*', c, Phone.FIRE);
		assertEquals(6, names().size());
		// Six names fill page 0 with four rows and page 1 with two.
		phone.canvas.screenManager.pageRow = 0;
		phone.canvas.screenManager.selectedIndex = 0;
		phone.press(Phone.UP);
		assertEquals("the last name: page 1, row 1", 5, screen().pageRow * 4 + screen().selectedIndex);
		phone.press(Phone.DOWN);
		assertEquals(0, screen().pageRow * 4 + screen().selectedIndex);
		// Three presses of Down reach row 3 of page 0. Right moves to page 1, which has no row 3,
		// so the cursor lands on its last row.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
		assertEquals("no row 3 on page 1: its last row", 5, screen().pageRow * 4 + screen().selectedIndex);
		phone.press(Phone.LEFT);
		assertEquals("the same row a page up", 1, screen().pageRow * 4 + screen().selectedIndex);
	}
}
