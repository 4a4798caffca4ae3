/*
 * Checks the key-settings page, state 6, which Down and Fire reach from the main menu; Right moves
 * its row cursor to row 1 before each test. Tests read the static Keys.keyCodes directly, since
 * every Keys instance shares it. They restart the phone to check what was actually saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class KeySettingsTest extends PhoneTest {
	static final int[] DEFAULT = { GameCanvas.ACTION_LEFT, GameCanvas.ACTION_UP, GameCanvas.ACTION_FIRE, GameCanvas.ACTION_DOWN, GameCanvas.ACTION_RIGHT };

	/** Down swaps with slot 3, then 1, 3 and fire; 1 again swaps with slot 1. */
	static final int[] BOUND = { GameCanvas.ACTION_DOWN, GameCanvas.ACTION_RIGHT, GameCanvas.KEY_NUM3, GameCanvas.ACTION_FIRE, GameCanvas.KEY_NUM1 };


	@Before
	public void openTheEditingPage() {
		phone = Phone.boot();
		phone.press(Phone.DOWN, Phone.FIRE);
		Phone.until("key settings", () -> phone.screen() == 6);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.canvas.screenManager.pageRow);
	}

	int[] keys() {
		// A copy, so later presses cannot change an array that was already compared.
		return Keys.keyCodes.clone();
	}

	@Test
	public void bindingSwapsAKeyThatAnotherSlotHoldsAndSaveKeepsItAfterARestart() throws Exception {
		// option 0: the five slots take the pressed keys in turn, the last one wrapping to slot 0
		phone.press(Phone.FIRE, Phone.DOWN, '1', '3', Phone.FIRE, '1', Phone.SOFT_RIGHT);
		// Traced from the defaults: Down in slot 0 sends left to slot 3, 1 and 3 fill slots 1 and
		// 2, Fire fills slot 3, and 1 in slot 4 sends right to slot 1.
		assertArrayEquals(BOUND, keys());
		// option 2 turns the key labels off, option 3 saves
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.until("the menu on item 1", () -> phone.screen() == 2 && phone.canvas.screenManager.selectedIndex == 1);

		phone.restart();
		assertArrayEquals(BOUND, keys());
		assertFalse(Keys.showKeys);
	}

	@Test
	public void theLeftSoftKeyWhileBindingPutsTheOldKeysBack() {
		// Cancelling restores the snapshot taken when binding started.
		phone.press(Phone.FIRE, '7', '8', Phone.SOFT_LEFT);
		assertArrayEquals(DEFAULT, keys());
	}

	@Test
	public void leavingAsksToSaveAndNoDropsTheEdits() throws Exception {
		// The final left soft key leaves the page, and the next left soft key answers no to the
		// save prompt. The stored settings come back, so the unsaved binding and label change are
		// gone.
		phone.press(Phone.FIRE, '7', Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		assertEquals("是否保存设置?", phone.canvas.screenManager.dialogMessage);
		phone.press(Phone.SOFT_LEFT);
		Phone.until("the menu", () -> phone.screen() == 2);
		assertArrayEquals(DEFAULT, keys());
		assertEquals(true, Keys.showKeys);
		// Still one name, so reading the settings back did not append to the names already held.
		assertEquals("the names are read back too", 1, phone.canvas.keyData.names.size());
	}

	@Test
	public void leavingAndYesSavesTheEdits() throws Exception {
		// The right soft key answers yes to the save prompt.
		phone.press(Phone.FIRE, '7', Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		Phone.until("the menu", () -> phone.screen() == 2);
		phone.restart();
		assertEquals(GameCanvas.KEY_NUM7, Keys.keyCodes[0]);
	}

	@Test
	public void restoringTheDefaultsUndoesABinding() {
		// Option 1 restores the default bindings.
		phone.press(Phone.FIRE, '7', '8', Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertArrayEquals(DEFAULT, keys());
	}
}
