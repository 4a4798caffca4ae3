/*
 * Runs the game's menu screens as a state machine that updateScreen advances once per frame. A
 * change is queued in nextState and applied through setState at the start of the next frame. On a
 * state's first frame, initScreen releases images, loads that screen's own images, may start music
 * and picks currentScreenId. drawScreen paints the screen for that id, overlays the yes/no box
 * while confirmPending is set, and ends by calling handleInput. updateScreen either maps that byte
 * result (RESULT_CONFIRM, 101) or stores it directly as the next state. The cursor fields
 * selectedIndex and pageRow, the name buffer and confirmPending are shared by every screen, and
 * leaving for the game, tutorial or exit returns a GameCanvas state instead of
 * GameCanvas.STATE_NONE.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenManager {
	public static final byte RESULT_PLAY = 8;
	public static final byte RESULT_BACK = 12;
	public static final byte RESULT_NEXT = 9;
	public static final byte RESULT_SELECT = 7;
	public static final byte RESULT_NONE = 0;
	public static final byte RESULT_LOAD_DONE = 19;
	public static final byte RESULT_DELETE = 14;
	public static final byte RESULT_SAVE = 13;
	public static final byte RESULT_RETRY = 20;
	public static final byte RESULT_OK = 2;
	public static final byte RESULT_FINISH = 18;
	public static final byte RESULT_DOWNLOAD = 17;
	public static final byte RESULT_CANCEL = 16;
	public static final byte RESULT_EXIT = 1;
	public static final byte RESULT_EDIT = 11;
	public static final byte RESULT_SCROLL = 10;
	/**
	 * handleInput returns 100 for a confirmation, which keeps it apart from the state numbers 0 to
	 * 20 that handleInput can also return and from 101, which the result screen uses for replay.
	 */
	public static final byte RESULT_CONFIRM = 100;
	public static final byte KEY_SOFT_LEFT = 4;
	public static final byte KEY_SOFT_RIGHT = 3;
	public static final byte KEY_UP = 6;
	public static final byte KEY_DOWN = 5;
	static final byte STATE_SETUP_PAGE = 6;
	static final byte STATE_HELP_PAGE = 5;
	static final byte STATE_SCORE_PAGE = 13;
	static final byte STATE_LOAD_PAGE = 8;
	static final byte STATE_SPLASH_PAGE = 7;
	static final byte STATE_LOGO_PAGE = 14;
	static final byte STATE_ROOT_PAGE = 0;
	static final byte STATE_SONG_PAGE = 12;
	static final byte STATE_DOWNLOAD_PAGE = 11;
	static final byte STATE_PLAY_PAGE = 10;
	static final byte STATE_MENU_PAGE = 2;
	/**
	 * Value 1 is both the nextState marker for "no pending change" and handleInput's "stay"
	 * result; setState writes it into nextState.
	 */
	static final byte STATE_NONE = 1;
	static final byte STATE_KEY_PAGE = 4;
	static final byte STATE_RESULT_PAGE = 3;
	/**
	 * Set while a yes/no box is shown; drawScreen then draws dialogMessage in an overlay, and each
	 * screen's input branch sends the soft keys to the dialog first.
	 */
	boolean confirmPending;
	/**
	 * Written by setState from the old screenState; the download wait screen goes back to it.
	 */
	public byte previousState;
	public byte screenState;
	/**
	 * First visible line of pageText on the text screen, kept in 0..pageText.length - 7 so that
	 * seven lines fit.
	 */
	int scrollOffset;
	Image helpImage;
	Image padImage;
	Image titleImage;
	Image logoImage;
	Image menuCharImage;
	Image menuCharSelectedImage;
	Image setTopImage;
	Image startImage;
	/**
	 * Frames left before the name editor moves past the character just typed; each typing key in
	 * the editor sets it to 40.
	 */
	byte repeatDelay;
	/**
	 * Shared cursor: the column (0..6) in nameChars while a name is typed, and the key slot (0..4)
	 * while keys are assigned.
	 */
	byte cursorColumn;
	String dialogMessage;
	Bubble[] bubbles;
	/**
	 * Read by the wait screen: while it is true the screen stays, and once it is false the screen
	 * leaves for returnState.
	 */
	boolean downloading;
	String[] pageText;
	/**
	 * ASCII bytes of the name being typed, seven at most; 0 marks an empty column.
	 */
	byte[] nameChars;
	/**
	 * Chooses the drawing and input branch; initScreen sets it from the state, and states 16 and
	 * 19 set it themselves.
	 */
	byte currentScreenId;
	int lastSelection;
	/**
	 * True from setState until initScreen finishes, so each state does its set-up only on its
	 * first frame.
	 */
	private boolean needsInit;
	/**
	 * Frames left on a logo screen before it moves on by itself.
	 */
	int screenTimer;
	int backgroundColor;
	int animTick;
	/**
	 * Per-column vertical steps for the menu title wave, read cyclically from the phase in
	 * animTick.
	 */
	byte[] waveOffsets;
	Random random;
	/**
	 * Page of the current list, or the page number on the help and key screens; the chosen list
	 * entry is pageRow times the page size plus selectedIndex.
	 */
	int pageRow;
	public boolean stateChanged;
	boolean editingName = false;
	Image arrowImage;
	Image bubbleImage;
	/**
	 * State to enter at the start of the next updateScreen call, with STATE_NONE meaning stay;
	 * drawScreen's result is stored here every frame.
	 */
	public byte nextState;
	/**
	 * State the wait screen goes to once downloading is false.
	 */
	public byte returnState;
	GameCanvas owner;
	/**
	 * Row within the current page, or the highlighted menu item or option.
	 */
	int selectedIndex;

	public ScreenManager(GameCanvas canvas) {
		bubbles = new Bubble[10];
		nameChars = new byte[7];
		scrollOffset = 0;
		waveOffsets = new byte[] { 0, 0, 0, 1, 1, 0, 1, 0, 1, 1,
				0, 1, 1, 0, 1, 1, 1, 0, 1, 1,
				0, 1, 0, 0, 0, 0, 0, -1, 0, -1,
				-1, -1, 0, -1, -1, 0, -1, 0, -1, 0,
				-1, -1, -1, 0, -1, 0, 0 };

		animTick = 0;
		downloading = false;
		// owner has to be set before setState, which calls owner.resetKeys().
		owner = canvas;
		// The two calls leave previousState at STATE_ROOT_PAGE and screenState at STATE_LOGO_PAGE
		// (14); needsInit stays true, so the first updateScreen sets up the logo screen.
		setState(STATE_ROOT_PAGE);
		setState(STATE_LOGO_PAGE);
		// Seeding with the current time gives different bubble layouts from run to run.
		random = new Random(System.currentTimeMillis());
		int i = 0;

		// Every slot holds a Bubble before drawBackground first reads one.
		while (i < bubbles.length) {
			bubbles[i] = new Bubble();
			++i;
		}

	}

	/**
	 * Switches screenState at once and marks it for set-up; nextState is reset so the queued
	 * change is not applied again, and the canvas's key state is reset for the new screen.
	 */
	public void setState(byte state) {
		needsInit = true;
		previousState = this.screenState;
		this.screenState = state;
		nextState = STATE_NONE;
		stateChanged = true;
		owner.resetKeys();
	}

	/**
	 * Drops seven of the image fields and asks for garbage collection. menuCharSelectedImage,
	 * arrowImage and bubbleImage are kept, and the help and text screens draw the arrowImage that
	 * only the main menu loads.
	 */
	public void releaseImages() {
		logoImage = null;
		startImage = null;
		setTopImage = null;
		menuCharImage = null;
		helpImage = null;
		padImage = null;
		titleImage = null;
		System.gc();
	}

	// Handles the keys of the current screen: STATE_NONE stays, RESULT_CONFIRM confirms, other values name the next state.
	private byte handleInput() {
		switch (currentScreenId) {
			case 0:
				// Main menu: the right soft key, fire or 5 confirm the highlighted item, up/2 and
				// down/8 move with wrap-around, and the left soft key picks item 6, which
				// updateScreen turns into the exit.
				if (!owner.checkKeyMask(GameCanvas.KEY_SOFT_RIGHT_MASK, true) && !owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
							if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
								return RESULT_CONFIRM;
							}
							if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
								selectedIndex = 6;
								return RESULT_CONFIRM;
							}
							break;
						}
						int itemCount = GameConfig.menuPos.length / 2;
						// menuPos holds two values per item, so half its length is the item count.
						// Adding itemCount before % keeps the result non-negative; with seven
						// items, 6 moves down to (6+1+7)%7 = 0, and on the up branch 0 moves to
						// (0-1+7)%7 = 6.
						selectedIndex = (byte) ((selectedIndex + 1 + itemCount) % itemCount);
						break;
					}
					int itemCount = GameConfig.menuPos.length / 2;
					selectedIndex = (byte) ((selectedIndex - 1 + itemCount) % itemCount);
					break;
				}
				return RESULT_CONFIRM;

			case 1: {
				// Delete dialog of the name list: it reacts only to the two soft keys and returns
				// STATE_NONE, so no other key reaches the list while it is open.
				if (confirmPending) {
					if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
						owner.keyData.names.removeElementAt((pageRow * 4) + selectedIndex);
						owner.keyData.save();
						// After the removal the cursor steps back one entry unless it was on entry
						// 0, borrowing from the previous page: page 1 row 0 (entry 4) becomes page
						// 0 row 3. Deleting entry 0 leaves the cursor where the next name moves
						// in.
						if (((pageRow * 4) + selectedIndex) - 1 >= 0) {
							--selectedIndex;
							if (selectedIndex < 0) {
								--pageRow;
								selectedIndex += 4;
							}
						}

						confirmPending = false;
						owner.setHints("选择", "返回");
					} else if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
						confirmPending = false;
						owner.setHints("选择", "返回");
					}

					return STATE_NONE;
				}

				// after a pause the cursor moves on to the next character
				if (repeatDelay > 0) {
					--repeatDelay;
					// The column moves on only while another column remains, so typing never goes
					// past the seventh byte.
					if (repeatDelay == 0 && cursorColumn + 1 < 7) {
						++cursorColumn;
					}
				}

				// Name editor: the new name is always the last element of names, added by the *
				// key below, and each change rewrites that element.
				if (editingName) {
					// Left or # take the erase branch at the bottom, fire or the right soft key
					// finish editing, and the remaining keys type.
					if (!owner.checkKeyMask(GameCanvas.ACTION_LEFT, true) && !owner.checkKeyMask(GameCanvas.KEY_POUND_MASK, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
							// The left soft key cancels: the placeholder name is removed and the
							// cursor goes back to the first entry.
							if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
								editingName = false;
								owner.setHints("选择", "返回");
								owner.keyData.names.removeElementAt(owner.keyData.names.size() - 1);
								pageRow = 0;
								selectedIndex = 0;
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM0, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
									case 32:
										nameChars[cursorColumn] = 48;
										break;

									case 48:
										nameChars[cursorColumn] = 32;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 48;
										}
										break;
								}

								// Restarting the 40-frame pause lets further presses inside it
								// keep cycling the same column.
								repeatDelay = 40;
								// The stored name covers columns 0..cursorColumn, so it includes
								// the character just chosen.
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM1, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 49;
										break;

									case 46:
										nameChars[cursorColumn] = 49;
										break;

									case 49:
										nameChars[cursorColumn] = 46;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 49;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 65;
										break;

									case 50:
										nameChars[cursorColumn] = 65;
										break;

									case 65:
										nameChars[cursorColumn] = 66;
										break;

									case 66:
										nameChars[cursorColumn] = 67;
										break;

									case 67:
										nameChars[cursorColumn] = 50;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 65;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM3, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 68;
										break;

									case 51:
										nameChars[cursorColumn] = 68;
										break;

									case 68:
										nameChars[cursorColumn] = 69;
										break;

									case 69:
										nameChars[cursorColumn] = 70;
										break;

									case 70:
										nameChars[cursorColumn] = 51;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 68;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM4, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 71;
										break;

									case 52:
										nameChars[cursorColumn] = 71;
										break;

									case 71:
										nameChars[cursorColumn] = 72;
										break;

									case 72:
										nameChars[cursorColumn] = 73;
										break;

									case 73:
										nameChars[cursorColumn] = 52;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 71;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 74;
										break;

									case 53:
										nameChars[cursorColumn] = 74;
										break;

									case 74:
										nameChars[cursorColumn] = 75;
										break;

									case 75:
										nameChars[cursorColumn] = 76;
										break;

									case 76:
										nameChars[cursorColumn] = 53;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 74;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM6, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 77;
										break;

									case 54:
										nameChars[cursorColumn] = 77;
										break;

									case 77:
										nameChars[cursorColumn] = 78;
										break;

									case 78:
										nameChars[cursorColumn] = 79;
										break;

									case 79:
										nameChars[cursorColumn] = 54;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 77;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM7, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 80;
										break;

									case 55:
										nameChars[cursorColumn] = 80;
										break;

									case 80:
										nameChars[cursorColumn] = 81;
										break;

									case 81:
										nameChars[cursorColumn] = 82;
										break;

									case 82:
										nameChars[cursorColumn] = 83;
										break;

									case 83:
										nameChars[cursorColumn] = 55;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 80;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 84;
										break;

									case 56:
										nameChars[cursorColumn] = 84;
										break;

									case 84:
										nameChars[cursorColumn] = 85;
										break;

									case 85:
										nameChars[cursorColumn] = 86;
										break;

									case 86:
										nameChars[cursorColumn] = 56;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 84;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_NUM9, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 87;
										break;

									case 57:
										nameChars[cursorColumn] = 87;
										break;

									case 87:
										nameChars[cursorColumn] = 88;
										break;

									case 88:
										nameChars[cursorColumn] = 89;
										break;

									case 89:
										nameChars[cursorColumn] = 90;
										break;

									case 90:
										nameChars[cursorColumn] = 57;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 87;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_STAR_MASK, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 42;
										break;

									case 42:
										nameChars[cursorColumn] = 43;
										break;

									case 43:
										nameChars[cursorColumn] = 42;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 42;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							} else if (owner.checkKeyMask(GameCanvas.KEY_EXTRA_MASK, true)) {
								switch (nameChars[cursorColumn]) {
									case 0:
										nameChars[cursorColumn] = 35;
										break;

									case 35:
										nameChars[cursorColumn] = 45;
										break;

									case 45:
										nameChars[cursorColumn] = 95;
										break;

									case 95:
										nameChars[cursorColumn] = 35;
										break;

									default:
										if (cursorColumn + 1 < 7) {
											++cursorColumn;
											nameChars[cursorColumn] = 35;
										}
										break;
								}

								repeatDelay = 40;
								owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn + 1), owner.keyData.names.size() - 1);
							}
						} else {
							// Fire or the right soft key finishes. Something was typed if the
							// cursor has moved or column 0 holds a character; otherwise the empty
							// placeholder is removed.
							editingName = false;
							owner.setHints("选择", "返回");
							if (cursorColumn != 0 || nameChars[cursorColumn] != 0) {
								String newName = (String) owner.keyData.names.elementAt(owner.keyData.names.size() - 1);

								for (int index = 0; index < owner.keyData.names.size() - 1; ++index) {
									// an existing name is selected instead of being added twice
									if (newName.equals((String) owner.keyData.names.elementAt(index))) {
										owner.keyData.names.removeElementAt(owner.keyData.names.size() - 1);
										owner.keyData.selectedName = newName;
										restoreCursorFromTitle();
										break;
									}
								}

								// The save runs both when the new name is kept as the last entry
								// and when it was merged into an existing one.
								owner.keyData.save();
							} else {
								owner.keyData.names.removeElementAt(owner.keyData.names.size() - 1);
								pageRow = 0;
								selectedIndex = 0;
							}
						}
					} else if (cursorColumn > 0) {
						if (nameChars[cursorColumn] != 0) {
							nameChars[cursorColumn] = 0;
							repeatDelay = 0;
						} else {
							--cursorColumn;
							nameChars[cursorColumn] = 0;
						}

						owner.keyData.names.setElementAt(new String(nameChars, 0, cursorColumn), owner.keyData.names.size() - 1);
					} else if (nameChars[cursorColumn] != 0) {
						nameChars[cursorColumn] = 0;
						repeatDelay = 0;
					}
				} else {
					if (owner.checkKeyMask(GameCanvas.ACTION_FIRE, true)) {
						return RESULT_CONFIRM;
					}

					if (owner.checkKeyMask(GameCanvas.ACTION_UP, true)) {
						// Up steps back one entry, borrowing from the previous page; from entry 0
						// it wraps to the last name. With 10 names that is page (10-1)/4 = 2, row
						// (10-1)%4 = 1.
						if (((pageRow * 4) + selectedIndex) - 1 >= 0) {
							--selectedIndex;
							if (selectedIndex < 0) {
								--pageRow;
								selectedIndex += 4;
							}
						} else if (owner.keyData.names.size() > 0) {
							pageRow = (owner.keyData.names.size() - 1) / 4;
							selectedIndex = (owner.keyData.names.size() - 1) % 4;
						}
					} else if (owner.checkKeyMask(GameCanvas.ACTION_DOWN, true)) {
						// Down wraps from the last name to page 0, row 0.
						if (((pageRow * 4) + selectedIndex) + 1 < owner.keyData.names.size()) {
							++selectedIndex;
							if (selectedIndex >= 4) {
								++pageRow;
								selectedIndex -= 4;
							}
						} else {
							pageRow = 0;
							selectedIndex = 0;
						}
					} else if (owner.checkKeyMask(GameCanvas.ACTION_LEFT, true)) {
						// Left goes one page back while pageRow is at least 1; the row is kept,
						// and it exists because every page before the last is full.
						if (((pageRow - 1) * 4) + selectedIndex >= 0) {
							--pageRow;
						}
					} else if (owner.checkKeyMask(GameCanvas.ACTION_RIGHT, true)) {
						// Right keeps the row if the next page has it; otherwise, if the next page
						// has any name, it moves to that page's last one. With 10 names on page 1
						// row 3, entry 11 is missing but entry 8 exists, so the cursor goes to
						// page 2, row 10-8-1 = 1.
						if (((pageRow + 1) * 4) + selectedIndex < owner.keyData.names.size()) {
							++pageRow;
						} else if ((pageRow + 1) * 4 < owner.keyData.names.size()) {
							++pageRow;
							selectedIndex = (owner.keyData.names.size() - (pageRow * 4)) - 1;
						}
					} else {
						if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
							return RESULT_CONFIRM;
						}

						// The left soft key goes back to the menu (state 2) with item 0
						// highlighted.
						if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
							selectedIndex = 0;
							owner.setHints("", "");
							return 2;
						}

						// * starts a new name: the buffer is cleared, an empty string is appended
						// to names as the placeholder, and the cursor moves onto it.
						if (owner.checkKeyMask(GameCanvas.KEY_STAR_MASK, true)) {
							editingName = true;
							owner.setHints("确定", "取消");

							for (int charIndex = 0; charIndex < 7; ++charIndex) {
								nameChars[charIndex] = 0;
							}

							cursorColumn = 0;
							owner.keyData.names.addElement(new String(nameChars, 0, cursorColumn));
							pageRow = (owner.keyData.names.size() - 1) / 4;
							selectedIndex = (owner.keyData.names.size() - 1) % 4;
						} else if (owner.checkKeyMask(GameCanvas.KEY_POUND_MASK, true) && owner.keyData.names.size() > 0) {
							confirmPending = true;
							dialogMessage = "您确认要删除该用户名吗?";
							owner.setHints("是", "否");
						}
					}
				}

				int entryCount = owner.keyData.names.size() - pageRow * 4;
				if (entryCount > 4) {
					entryCount = 4;
				}
				break;
			}

			case 2:
				// Song list, seven per page, with the same movement rules as the name list; the
				// left soft key returns state 3, the name list.
				if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
							if (!owner.checkKeyMask(GameCanvas.ACTION_LEFT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM4, true)) {
								if (!owner.checkKeyMask(GameCanvas.ACTION_RIGHT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM6, true)) {
									if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
										return RESULT_CONFIRM;
									}
									if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
										return 3;
									}
									break;
								}
								if ((pageRow + 1) * 7 + selectedIndex < owner.keyData.songs.size()) {
									++pageRow;
									break;
								}
								if ((pageRow + 1) * 7 < owner.keyData.songs.size()) {
									++pageRow;
									selectedIndex = owner.keyData.songs.size() - pageRow * 7 - 1;
								}
								break;
							}
							if ((pageRow - 1) * 7 + selectedIndex >= 0) {
								--pageRow;
							}
							break;
						}
						if (pageRow * 7 + selectedIndex + 1 < owner.keyData.songs.size()) {
							++selectedIndex;
							if (selectedIndex >= 7) {
								++pageRow;
								selectedIndex -= 7;
							}
							break;
						}
						pageRow = 0;
						selectedIndex = 0;
						break;
					}
					if (pageRow * 7 + selectedIndex - 1 >= 0) {
						--selectedIndex;
						if (selectedIndex < 0) {
							--pageRow;
							selectedIndex += 7;
						}
						break;
					}
					if (owner.keyData.songs.size() > 0) {
						pageRow = (owner.keyData.songs.size() - 1) / 7;
						selectedIndex = (owner.keyData.songs.size() - 1) % 7;
					}
					break;
				}
				return RESULT_CONFIRM;

			case 3:
				// Result screen: the right soft key returns 101, which updateScreen treats as play
				// again, and the left soft key or fire return state 4, the song list.
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
					return 101;
				}
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
					return 4;
				}
				if (owner.checkKeyMask(GameCanvas.ACTION_FIRE, true)) {
					return 4;
				}
				break;

			case 4:
				// Key settings: left/4 shows page 0 (instructions) and right/6 shows page 1 (the
				// settings); only page 1 takes further input.
				if (owner.checkKeyMask(GameCanvas.ACTION_LEFT, true) || owner.checkKeyMask(GameCanvas.KEY_NUM4, true)) {
					pageRow = 0;
					owner.setHints("", "");
				}

				if (owner.checkKeyMask(GameCanvas.ACTION_RIGHT, true) || owner.checkKeyMask(GameCanvas.KEY_NUM6, true)) {
					pageRow = 1;
					owner.setHints("修改", "退出");
				}

				if (pageRow == 1) {
					// Save dialog: the right soft key saves, and the left one discards the changes
					// by clearing and reloading the stored settings. Both return to the menu
					// (state 2) with item 1 highlighted.
					if (confirmPending) {
						if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
							confirmPending = false;
							editingName = false;
							owner.keyData.save();
							enterScreen(true, 1);
							owner.setHints("", "");
							return 2;
						}

						if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
							confirmPending = false;
							editingName = false;
							owner.keyData.clearLists();
							owner.keyData.load();
							enterScreen(true, 1);
							owner.setHints("", "");
							return 2;
						}

						return STATE_NONE;
					}

					// While editing, only the right soft key ends editing, because fire and 5 are
					// among the keys that can be assigned.
					if (!editingName && owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) || !editingName && owner.checkKeyMask(GameCanvas.KEY_NUM5, true) || owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
						// Option 0 turns slot editing on or off, starting it with startEditing and
						// the cursor on slot 0. Option 1 restores the default keys, 2 toggles
						// whether keys are shown while playing, and 3 saves and returns to the
						// menu.
						if (selectedIndex == 0) {
							if (editingName) {
								editingName = false;
								owner.setHints("修改", "退出");
							} else {
								editingName = true;
								owner.keyData.startEditing();
								owner.setHints("确认", "取消");
								cursorColumn = 0;
							}
						} else if (selectedIndex == 1) {
							owner.keyData.restoreDefaultKeys();
						} else if (selectedIndex == 2) {
							owner.keyData.showKeys = !owner.keyData.showKeys;
						} else if (selectedIndex == 3) {
							editingName = false;
							owner.keyData.save();
							enterScreen(true, 1);
							owner.setHints("", "");
							return 2;
						}
					} else if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
						// The left soft key cancels slot editing through restoreKeys; otherwise it
						// opens the save dialog.
						if (selectedIndex == 0 && editingName) {
							editingName = false;
							owner.keyData.restoreKeys();
							owner.setHints("修改", "退出");
						} else {
							confirmPending = true;
							dialogMessage = "是否保存设置?";
							owner.setHints("是", "否");
						}
					}

					if (editingName) {
						// a pressed key goes into the current slot; if another slot held it, the two swap
						int[] keyMasks = new int[] { GameCanvas.KEY_NUM0, GameCanvas.KEY_NUM1, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM4,
								GameCanvas.KEY_NUM5, GameCanvas.KEY_NUM6, GameCanvas.KEY_NUM7, GameCanvas.KEY_NUM8, GameCanvas.KEY_NUM9,
								GameCanvas.KEY_STAR_MASK, GameCanvas.KEY_EXTRA_MASK, GameCanvas.ACTION_UP, GameCanvas.ACTION_DOWN,
								GameCanvas.ACTION_LEFT, GameCanvas.ACTION_RIGHT, GameCanvas.ACTION_FIRE };

						for (int k = 0; k < keyMasks.length; ++k) {
							if (owner.checkKeyMask(keyMasks[k], true)) {
								boolean found = false;
								int slot = 0;

								// Example swap: the slots hold the masks of keys 2, 4, 5, 6 and 8,
								// with the cursor on slot 0. Pressing 5 finds it in slot 2, so
								// slot 2 takes 2 and slot 0 takes 5, and the cursor moves to 1. A
								// key held in no slot simply overwrites the cursor slot, and the
								// cursor wraps after slot 4.
								while (slot < 5) {
									if (owner.keyData.keyCodes[slot] != keyMasks[k]) {
										++slot;
										continue;
									}

									found = true;
									owner.keyData.keyCodes[slot] = owner.keyData.keyCodes[cursorColumn];
									owner.keyData.keyCodes[cursorColumn] = keyMasks[k];
									cursorColumn = (byte) ((cursorColumn + 1) % 5);
									break;
								}

								if (!found) {
									owner.keyData.keyCodes[cursorColumn] = keyMasks[k];
									cursorColumn = (byte) ((cursorColumn + 1) % 5);
								}
							}
						}
						// The break skips option navigation, so up and down can be assigned while
						// editing.
						break;
					}

					// Up moves only while selectedIndex is above 0 and down only while it is below
					// 3, with no wrap; each move sets the soft key hints for the option reached.
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true) || selectedIndex <= 0) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true) || selectedIndex >= 3) {
							break;
						}
						++selectedIndex;
						switch (selectedIndex) {
							case 0:
								owner.setHints("修改", "退出");
								break;

							case 1:
								owner.setHints("恢复", "退出");
								break;

							case 2:
								owner.setHints("修改", "退出");
								break;

							case 3:
								owner.setHints("确定", "退出");
								break;

							default:
								break;
						}
						break;
					}

					--selectedIndex;
					switch (selectedIndex) {
						case 0:
							owner.setHints("修改", "退出");
							break;

						case 1:
							owner.setHints("恢复", "退出");
							break;

						case 2:
							owner.setHints("修改", "退出");
							break;

						case 3:
							owner.setHints("确定", "退出");
							break;

						default:
							break;
					}
				}
				break;

			// Help screen: up/2 shows page 0 and down/8 page 1. Fire, 5 or the right soft key
			// reset the page and confirm, which updateScreen turns into a return to the menu, and
			// the left soft key returns state 2 directly.
			case 5:
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
					pageRow = 0;
					return RESULT_CONFIRM;
				}
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
					owner.setHints("", "");
					return 2;
				}
				if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
							break;
						}
						pageRow = 1;
						break;
					}
					pageRow = 0;
					break;
				}
				pageRow = 0;
				return RESULT_CONFIRM;

			// Text screen: scrolling stays in 0..pageText.length - 7; pageText is assigned in
			// drawScreen, which runs before handleInput in each frame.
			case 6:
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
					scrollOffset = 0;
					return RESULT_CONFIRM;
				}
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
					owner.setHints("", "");
					return 2;
				}
				if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true) || scrollOffset <= 0) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true) || scrollOffset >= pageText.length - 7) {
							break;
						}
						++scrollOffset;
						break;
					}
					--scrollOffset;
					break;
				}
				scrollOffset = 0;
				return RESULT_CONFIRM;

			// Logo screens: screenTimer counts down from the value initScreen set, fire or 5 skip
			// the wait, and at 0 the screen confirms by itself.
			case 7:
			case 8:
			case 14:
				if (screenTimer > 0) {
					--screenTimer;
					if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
						break;
					}
					return RESULT_CONFIRM;
				}
				return RESULT_CONFIRM;

			// Downloaded-song manager, five per page. The soft keys are checked before
			// confirmPending, so inside the delete dialog they reach updateScreen as
			// RESULT_CONFIRM (delete) or 9 (cancel).
			case 10:
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
					return RESULT_CONFIRM;
				}
				if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
					return 9;
				}
				if (confirmPending) {
					return STATE_NONE;
				}
				if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_LEFT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM4, true)) {
							if (!owner.checkKeyMask(GameCanvas.ACTION_RIGHT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM6, true)) {
								// # opens the delete dialog only when there is a song to delete.
								if (owner.checkKeyMask(GameCanvas.KEY_POUND_MASK, true) && owner.keyData.deletable.size() > 0) {
									confirmPending = true;
									dialogMessage = "删除操作将使该歌曲从手机移除,若想再玩需重新下载,您确认要删除吗?";
									owner.setHints("是", "否");
								}
								break;
							}
							if ((pageRow + 1) * 5 + selectedIndex < owner.keyData.deletable.size()) {
								++pageRow;
								break;
							}
							if ((pageRow + 1) * 5 < owner.keyData.deletable.size()) {
								++pageRow;
								selectedIndex = owner.keyData.deletable.size() - pageRow * 5 - 1;
							}
							break;
						}
						if ((pageRow - 1) * 5 + selectedIndex >= 0) {
							--pageRow;
						}
						break;
					}
					if (pageRow * 5 + selectedIndex + 1 < owner.keyData.deletable.size()) {
						++selectedIndex;
						if (selectedIndex >= 5) {
							++pageRow;
							selectedIndex -= 5;
						}
						break;
					}
					pageRow = 0;
					selectedIndex = 0;
					break;
				}
				if (pageRow * 5 + selectedIndex - 1 >= 0) {
					--selectedIndex;
					if (selectedIndex < 0) {
						--pageRow;
						selectedIndex += 5;
					}
					break;
				}
				if (owner.keyData.deletable.size() > 0) {
					pageRow = (owner.keyData.deletable.size() - 1) / 5;
					selectedIndex = (owner.keyData.deletable.size() - 1) % 5;
				}
				break;

			// Online song list, three per page. Inside its dialog the right soft key returns
			// RESULT_CONFIRM and the left one closes the dialog; outside it, the left soft key
			// returns state 16, the manager.
			case 11:
				if (confirmPending) {
					if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
						return RESULT_CONFIRM;
					}
					if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
						confirmPending = false;
						dialogMessage = "";
						owner.setHints("下载", "返回");
					}
					return STATE_NONE;
				}
				if (!owner.checkKeyMask(GameCanvas.ACTION_FIRE, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM5, true)) {
					if (!owner.checkKeyMask(GameCanvas.ACTION_UP, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM2, true)) {
						if (!owner.checkKeyMask(GameCanvas.ACTION_DOWN, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM8, true)) {
							if (!owner.checkKeyMask(GameCanvas.ACTION_LEFT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM4, true)) {
								if (!owner.checkKeyMask(GameCanvas.ACTION_RIGHT, true) && !owner.checkKeyMask(GameCanvas.KEY_NUM6, true)) {
									if (owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
										return RESULT_CONFIRM;
									}
									if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
										return 16;
									}
									break;
								}
								if ((pageRow + 1) * 3 + selectedIndex < owner.keyData.onlineSongs.size()) {
									++pageRow;
									break;
								}
								if ((pageRow + 1) * 3 < owner.keyData.onlineSongs.size()) {
									++pageRow;
									selectedIndex = owner.keyData.onlineSongs.size() - pageRow * 3 - 1;
								}
								break;
							}
							if ((pageRow - 1) * 3 + selectedIndex >= 0) {
								--pageRow;
							}
							break;
						}
						if (pageRow * 3 + selectedIndex + 1 < owner.keyData.onlineSongs.size()) {
							++selectedIndex;
							if (selectedIndex >= 3) {
								++pageRow;
								selectedIndex -= 3;
							}
							break;
						}
						pageRow = 0;
						selectedIndex = 0;
						break;
					}
					if (pageRow * 3 + selectedIndex - 1 >= 0) {
						--selectedIndex;
						if (selectedIndex < 0) {
							--pageRow;
							selectedIndex += 3;
						}
						break;
					}
					if (owner.keyData.onlineSongs.size() > 0) {
						pageRow = (owner.keyData.onlineSongs.size() - 1) / 3;
						selectedIndex = (owner.keyData.onlineSongs.size() - 1) % 3;
					}
					break;
				}
				return RESULT_CONFIRM;

			case 13:
				// The wait screen leaves for returnState as soon as downloading is false.
				if (!downloading) {
					return returnState;
				}
				// The right soft key, or the fire keys while a hint reads "确定", returns to
				// previousState, which is the state that opened this screen (16 or 17).
				if (!owner.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true) && (!owner.topHint.equals("确定") && !owner.bottomHint.equals("确定") || !owner.checkKeyMask(GameCanvas.KEY_NUM5, true) && !owner.checkKeyMask(GameCanvas.ACTION_FIRE, true))) {
					if (owner.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
						// The left soft key cancels the transfer before going back.
						owner.downloader.cancel();
						return previousState;
					}
					break;
				}
				return previousState;

			default:
				break;
		}

		// Any branch that breaks ends here, which means stay on this screen.
		return STATE_NONE;
	}

	/**
	 * Maps nextInt into 0..max-1: the first % keeps the sign of nextInt, adding max makes it
	 * positive, and the second % trims it. For nextInt = -7 and max = 12 that is -7 + 12 = 5. max
	 * must be positive, since 0 throws ArithmeticException.
	 */
	private int randomInt(int max) {
		return (random.nextInt() % max + max) % max;
	}

	/**
	 * First-frame set-up: enterScreen(true, -1) closes music, releases images and resets pageRow
	 * without touching selectedIndex. Then the state's own images load and currentScreenId is
	 * chosen. A failed image load is ignored and leaves that field null, and needsInit is cleared
	 * at the end.
	 */
	private void initScreen(byte newState) {
		enterScreen(true, -1);
		switch (newState) {
			case 2:
				currentScreenId = 0;

				try {
					startImage = Image.createImage("/startMenu.png");
					menuCharImage = Image.createImage("/menuChar.png");
					menuCharSelectedImage = Image.createImage("/menuChar2.png");
					titleImage = Image.createImage("/mainTitle.png");
					arrowImage = Image.createImage("/jiantou.png");
				} catch (IOException e) {
				}
				break;
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 16:
			case 17:
				// States 3, 4, 6, 7, 8, 16 and 17 restart music track 2 after enterScreen closed
				// it; state 5 joins below without music, because the result screen picks its own.
				owner.sound.playMidi((byte) 2, -1);
				owner.sound.startMidi();
				// fall through
			case 5:
				// State 16 matches none of these branches; updateScreen sets its screen id itself.
				if (newState == 3) {
					currentScreenId = 1;
				} else if (newState == 4) {
					currentScreenId = 2;
				} else if (newState == 6) {
					currentScreenId = 4;

					try {
						padImage = Image.createImage("/pad1.png");
						// selectedIndex is reset inside the same try, so the reset is skipped when
						// pad1.png fails to load.
						selectedIndex = 0;
					} catch (IOException e) {
					}
				} else if (newState == 8) {
					currentScreenId = 6;
				} else if (newState == 5) {
					currentScreenId = 3;
				} else if (newState == 17) {
					currentScreenId = 11;
				} else if (newState == 7) {
					currentScreenId = 5;
					backgroundColor = 0;

					try {
						// The help screen reuses the two menu character fields for its two note
						// images.
						menuCharImage = Image.createImage("/greenbtn.png");
						menuCharSelectedImage = Image.createImage("/redbtn.png");
					} catch (IOException e) {
					}
				}

				try {
					// These states share the bubble background and the top strip; helpImage also
					// supplies the title sprites and page arrows.
					bubbleImage = Image.createImage("/bubble.png");
					setTopImage = Image.createImage("/setTop.png");
					helpImage = Image.createImage("/helpChar.png");
				} catch (IOException e) {
				}
				break;
			case 13:
				// Logo screens use a white background (0xFFFFFF) and wait 60 frames; state 20
				// waits 40.
				currentScreenId = 7;
				backgroundColor = 16777215;
				screenTimer = 60;

				try {
					logoImage = Image.createImage("/monternet.png");
				} catch (IOException e) {
				}
				break;
			case 14:
				currentScreenId = 8;
				backgroundColor = 16777215;
				screenTimer = 60;

				try {
					logoImage = Image.createImage("/logoMET.png");
				} catch (IOException e) {
				}
				break;
			case 20:
				currentScreenId = 14;
				backgroundColor = 16777215;
				screenTimer = 40;

				try {
					logoImage = Image.createImage("/splogo.png");
				} catch (IOException e) {
				}
				break;
			default:
				break;
		}

		needsInit = false;
	}

	/**
	 * Common step before another screen: closes music, may release images, and presets
	 * selectedIndex when the hint is 0 or more, which highlights the menu item that led to a
	 * screen on the way back. It also resets pageRow and backgroundColor.
	 */
	public void enterScreen(boolean clearImages, int selectedIndexHint) {
		owner.sound.closeMidi();
		if (clearImages) {
			releaseImages();
		}

		if (selectedIndexHint >= 0) {
			selectedIndex = selectedIndexHint;
		}

		pageRow = 0;
		backgroundColor = 0;
	}

	/**
	 * Paints one frame for currentScreenId, then the dialog overlay and hints, and returns
	 * handleInput's verdict, so input is read after the frame is drawn.
	 */
	private byte drawScreen() {
		owner.graphics.setColor(backgroundColor);
		owner.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// Only logo screens load logoImage; releaseImages clears it when a logo screen is left.
		if (logoImage != null) {
			owner.graphics.drawImage(logoImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}

		switch (currentScreenId) {
			case 0: {
				owner.graphics.drawImage(startImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				// The highlighted item is cut from menuCharSelectedImage and the others from
				// menuCharImage.
				for (int item = 0; item < GameConfig.menuPos.length / 2; ++item) {
					if (selectedIndex == item) {
						Draw.drawClipped(owner.graphics, menuCharSelectedImage, 0, GameConfig.menuPos[selectedIndex * 2], GameConfig.menuSize[selectedIndex * 2], GameConfig.menuSize[(selectedIndex * 2) + 1], 51, GameConfig.menuPos[(selectedIndex * 2) + 1]);
					} else {
						Draw.drawClipped(owner.graphics, menuCharImage, 0, GameConfig.menuPos[item * 2], GameConfig.menuSize[item * 2], GameConfig.menuSize[(item * 2) + 1], 51, GameConfig.menuPos[(item * 2) + 1]);
					}
				}

				// the title is drawn in 2-pixel columns that follow a moving wave
				int wave = -waveOffsets[waveOffsets.length - 1 - animTick % waveOffsets.length];

				// wave starts as minus the step for column 0, so the first addition brings column
				// 0 to offset 0 and every later column adds its own step to the running sum. 74
				// columns of 2 pixels cover 148 pixels of the title from x 15.
				for (int column = 0; column < 74; ++column) {
					wave += waveOffsets[waveOffsets.length - 1 - (animTick + column) % waveOffsets.length];
					Draw.drawClipped(owner.graphics, titleImage, column * 2, 0, 15 + (column * 2), 16 + wave, 2, 37);
				}

				// animTick goes down every second frame and wraps to waveOffsets.length - 1, which
				// shifts the wave one step.
				if ((owner.frameCount % 2L) == 0L) {
					--animTick;
					if (animTick < 0) {
						animTick = waveOffsets.length - 1;
					}
				}
				break;
			}
			// Name list: four rows per page, row r at y 52 + (r+1)*18, with the highlighted row
			// drawn in shadow text.
			case 1:
				drawBackground((byte) 5);
				Draw.drawWrapped(owner.graphics, "请选择用户名，按*键新建，#键删除", GameConfig.screenWidth >> 1, 32, GameConfig.screenWidth - 20, 17, 10066431);

				for (int row = 0; row < 4; ++row) {
					if ((pageRow * 4) + row < owner.keyData.names.size()) {
						if (row == selectedIndex) {
							owner.graphics.setColor(16711680);
						} else {
							owner.graphics.setColor(16777215);
						}

						// While typing, the edited row shows the finished columns plus a cursor
						// that blinks on an 8-frame cycle: frames 0-3 show the current character,
						// or '_' on an empty column, and frames 4-7 a space.
						if (editingName && row == selectedIndex) {
							String typed = new String(nameChars, 0, cursorColumn);
							String shown;
							// blinking cursor
							if ((owner.frameCount % 8L) < 4L) {
								if (nameChars[cursorColumn] == 0) {
									shown = typed + '_';
								} else {
									shown = typed + (char) nameChars[cursorColumn];
								}
							} else {
								shown = typed + ' ';
							}

							owner.graphics.drawString(shown, GameConfig.screenWidth >> 1, 52 + ((row + 1) * 18), 17);
						} else if (selectedIndex == row) {
							Draw.drawShadowText(owner.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, (String) owner.keyData.names.elementAt((pageRow * 4) + row), GameConfig.screenWidth >> 1, 52 + ((row + 1) * 18), 17);
						} else {
							owner.graphics.drawString((String) owner.keyData.names.elementAt((pageRow * 4) + row), GameConfig.screenWidth >> 1, 52 + ((row + 1) * 18), 17);
						}
					}
				}

				// A left arrow appears when an earlier page exists and a right arrow when entries
				// remain past this page; both print the same label in the same place.
				if (pageRow > 0) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[0], GameConfig.pageArrowRects[1], 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[2], GameConfig.pageArrowRects[3]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				if ((pageRow + 1) * 4 < owner.keyData.names.size()) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[4], GameConfig.pageArrowRects[5], GameConfig.screenWidth - GameConfig.pageArrowRects[6] - 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[6], GameConfig.pageArrowRects[7]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			// Song list: seven rows from y 52; songs of kind 0, the ones the manager can delete,
			// get a suffix.
			case 2:
				drawBackground((byte) 3);

				for (int row = 0; row < 7; ++row) {
					System.out.println(" " + owner.keyData.songs.size());
					if ((pageRow * 7) + row < owner.keyData.songs.size()) {
						if (row == selectedIndex) {
							owner.graphics.setColor(16711680);
						} else {
							owner.graphics.setColor(16777215);
						}

						Entry song = (Entry) owner.keyData.songs.elementAt((pageRow * 7) + row);
						String label = song.label;
						if (song.kind == 0) {
							label = label + "(载)";
						}

						if (selectedIndex == row) {
							Draw.drawShadowText(owner.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, label, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						} else {
							owner.graphics.drawString(label, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						}
					}
				}

				if (pageRow > 0) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[0], GameConfig.pageArrowRects[1], 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[2], GameConfig.pageArrowRects[3]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				if ((pageRow + 1) * 7 < owner.keyData.songs.size()) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[4], GameConfig.pageArrowRects[5], GameConfig.screenWidth - GameConfig.pageArrowRects[6] - 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[6], GameConfig.pageArrowRects[7]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			// Result screen: the hit rate is (perfect + hit) * 100 / number of song entries, so 30
			// perfect and 12 hits over 60 entries give 70. The three records follow, the new
			// record's row highlighted through selectedIndex and rows with the current name in a
			// second colour.
			case 3: {
				drawBackground((byte) 4);
				owner.graphics.setColor(16711680);
				owner.graphics.drawString("您的分数为：" + owner.keyData.score, GameConfig.screenWidth >> 1, 40, 17);
				owner.graphics.setColor(14540287);
				owner.graphics.drawString("完美:" + owner.keyData.perfectCount + " 击中:" + owner.keyData.hitCount + " 失误:" + owner.keyData.missCount, GameConfig.screenWidth >> 1, 62, 17);
				owner.graphics.drawString("击中率为" + ((owner.keyData.perfectCount + owner.keyData.hitCount) * 100) / owner.song.entries.size() + "%", GameConfig.screenWidth >> 1, 84, 17);
				int left = 10;
				ScoreRecord[] records = (ScoreRecord[]) owner.keyData.scoreTables.elementAt(owner.keyData.selectedSong);

				for (int rank = 0; rank < 3; ++rank) {
					if (selectedIndex == rank) {
						owner.graphics.setColor(16776960);
					} else if (records[rank].name.equals(owner.keyData.selectedName)) {
						owner.graphics.setColor(16711680);
					} else {
						owner.graphics.setColor(16777215);
					}

					owner.graphics.drawString((rank + 1) + ". " + records[rank].name, left, 52 + ((3 + rank) * 18), 20);
					owner.graphics.drawString(records[rank].score + "", left + 75, 52 + ((3 + rank) * 18), 20);
					owner.graphics.drawString(records[rank].hitRate + "%", left + 135, 52 + ((3 + rank) * 18), 20);
				}

				owner.graphics.setFont(GameConfig.font);
				break;
			}
			case 4:
				// Key settings: page 0 shows instructions, and page 1 shows five key cells of
				// width screenWidth / 5 (48 on a 240-pixel screen) and three options.
				drawBackground((byte) 0);
				Draw.drawWrapped(owner.graphics, "自定义按键设置", GameConfig.screenWidth >> 1, 32, GameConfig.screenWidth - 20, 17, 10066431);
				owner.graphics.drawString("(左右翻页)", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, 33);
				if (pageRow == 0) {
					Draw.drawWrapped(owner.graphics, "上下选择选项，按左软键或确认键开始修改；左软键确认自定义按键，右软键取消或退出。", GameConfig.screenWidth >> 1, 42 + GameConfig.font.getHeight(), GameConfig.screenWidth - 25, 17, 16777215);
					owner.graphics.setFont(GameConfig.font);
				}

				if (pageRow == 1) {
					int cellWidth = GameConfig.screenWidth / 5;

					for (int slot = 0; slot < 5; ++slot) {
						owner.graphics.drawImage(padImage, cellWidth * slot, 54, 20);
					}

					for (int slot = 0; slot < 5; ++slot) {
						int textColor = 16777215;
						int shadowColor = 16777215;
						// The slot being assigned stands out while editing; all slots use the
						// highlight colours while option 0 is selected, and plain white otherwise.
						if (selectedIndex == 0 && editingName && cursorColumn == slot) {
							textColor = 16768256;
							shadowColor = 0;
						} else if (selectedIndex == 0) {
							textColor = GameConfig.COLOR_PRIMARY;
							shadowColor = GameConfig.COLOR_SECONDARY;
						}

						Draw.drawShadowText(owner.graphics, textColor, shadowColor, Draw.keyName(owner.keyData.keyCodes[slot]), slot * cellWidth + cellWidth / 2, (40 - GameConfig.font.getHeight()) / 2 + 50, 17);
					}

					for (int option = 0; option < 3; ++option) {
						String label;
						// Options 0..2 here are selectedIndex 1..3, hence the + 1.
						if (selectedIndex == option + 1) {
							owner.graphics.setColor(16711680);
							label = "●";
						} else {
							owner.graphics.setColor(16777215);
							label = "◎";
						}

						if (option == 0) {
							label = label + "恢复默认按键设置";
						} else if (option == 1) {
							label = label + "弹奏时显示键位:" + (owner.keyData.showKeys ? "开√" : "关×");
						} else if (option == 2) {
							label = label + "保存并退出";
						}

						if (selectedIndex == option + 1) {
							Draw.drawShadowText(owner.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, label, 5, 100 + option * (GameConfig.font.getHeight() + 2), 20);
						} else {
							owner.graphics.drawString(label, 5, 100 + option * (GameConfig.font.getHeight() + 2), 20);
						}
					}
				}
				break;
			case 5:
				drawBackground((byte) 2);
				if (pageRow == 0) {
					Draw.drawWrapped(owner.graphics, "游戏中会随着音乐不断有音符落下，你的目标就是在它们落入键盘上面的浅白色区域时候按下相应的按键，根据你的按键时间将会得到不同的分数和等级", GameConfig.screenWidth >> 1, 32, GameConfig.screenWidth - 0, 17, 16777215);
					owner.graphics.setClip((GameConfig.screenWidth >> 1) - 5, GameConfig.screenHeight - 13, 10, 10);
					owner.graphics.drawImage(arrowImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 18, 17);
					owner.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				} else if (pageRow == 1) {
					owner.graphics.drawImage(menuCharImage, 5, 42, Graphics.TOP | Graphics.LEFT);
					Draw.drawWrapped(owner.graphics, "这是一个标准的音符", 55, 36, GameConfig.screenWidth - 67, Graphics.TOP | Graphics.LEFT, 16777215);
					owner.graphics.drawImage(menuCharSelectedImage, 5, 78, Graphics.TOP | Graphics.LEFT);
					Draw.drawWrapped(owner.graphics, "当有两个或以上的音符同时", 55, 75, GameConfig.screenWidth - 67, Graphics.TOP | Graphics.LEFT, 16777215);
					Draw.drawWrapped(owner.graphics, "到达按键区域，其中一个音符将会是橙色，你只需击中这个音符就算成功", 5, 114, GameConfig.screenWidth - 5, Graphics.TOP | Graphics.LEFT, 16777215);
					owner.graphics.setClip((GameConfig.screenWidth >> 1) - 5, GameConfig.screenHeight - 13, 10, 5);
					owner.graphics.drawImage(arrowImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 13, 17);
					owner.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				}

				owner.graphics.setFont(GameConfig.font);
				break;
			// pageText is rebuilt every frame, and handleInput reads its length for the scroll
			// limit.
			case 6:
				drawBackground((byte) 1);
				owner.graphics.setColor(16777215);
				pageText = new String[] { "厂商：", "示例软件工作室", "www.studio.example", "电话：", "010-00000000", "邮箱：", "info@studio.example", "", "", "该版本为演示版", "更多游戏请访问", "wap.studio.example" };

				// Seven lines from scrollOffset are drawn; with 12 lines the offset runs from 0 to
				// 5.
				for (int line = 0; line < 7; ++line) {
					owner.graphics.drawString(pageText[line + scrollOffset], 5, 32 + (GameConfig.font.getHeight() * line), Graphics.TOP | Graphics.LEFT);
				}

				// arrowImage is drawn with its top at screenHeight - 11. A clip at screenHeight -
				// 6 shows only its lower five rows at the start, a 5-row clip at screenHeight - 11
				// only its upper five at the end, and a 10-row clip shows both in between.
				if (scrollOffset == 0) {
					owner.graphics.setClip((GameConfig.screenWidth >> 1) - 5, GameConfig.screenHeight - 6, 10, 5);
					owner.graphics.drawImage(arrowImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 11, 17);
				}

				if (scrollOffset > 0 && scrollOffset < pageText.length - 7) {
					owner.graphics.setClip((GameConfig.screenWidth >> 1) - 5, GameConfig.screenHeight - 11, 10, 10);
					owner.graphics.drawImage(arrowImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 11, 17);
				}

				if (scrollOffset == pageText.length - 7) {
					owner.graphics.setClip((GameConfig.screenWidth >> 1) - 5, GameConfig.screenHeight - 11, 10, 5);
					owner.graphics.drawImage(arrowImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight - 11, 17);
				}

				owner.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				break;
			// Manager: five rows of deletable, the kind-0 songs collected by state 16's set-up.
			case 10:
				drawBackground((byte) -1);
				Draw.drawShadowText(owner.graphics, 15658751, 14496529, "下载歌曲管理", GameConfig.screenWidth >> 1, 30, 17);

				for (int row = 0; row < 5; ++row) {
					if ((pageRow * 5) + row < owner.keyData.deletable.size()) {
						if (row == selectedIndex) {
							owner.graphics.setColor(16711680);
						} else {
							owner.graphics.setColor(16777215);
						}

						String label = ((Entry) owner.keyData.deletable.elementAt((pageRow * 5) + row)).label;
						if (selectedIndex == row) {
							Draw.drawShadowText(owner.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, label, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						} else {
							owner.graphics.drawString(label, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						}
					}
				}

				if (pageRow > 0) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[0], GameConfig.pageArrowRects[1], 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[2], GameConfig.pageArrowRects[3]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				if ((pageRow + 1) * 5 < owner.keyData.deletable.size()) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[4], GameConfig.pageArrowRects[5], GameConfig.screenWidth - GameConfig.pageArrowRects[6] - 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[6], GameConfig.pageArrowRects[7]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				Draw.drawWrapped(owner.graphics, "按#键删除歌曲", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 42, GameConfig.screenWidth - 22, 17, 16777011);
				break;
			// Online list: three rows, then a 176 by 74 box, 23 pixels above the bottom, with the
			// details of the highlighted song.
			case 11: {
				drawBackground((byte) -1);
				Draw.drawShadowText(owner.graphics, 15658751, 14496529, "下载歌曲列表", GameConfig.screenWidth >> 1, 30, 17);

				for (int row = 0; row < 3; ++row) {
					if ((pageRow * 3) + row < owner.keyData.onlineSongs.size()) {
						if (row == selectedIndex) {
							owner.graphics.setColor(16711680);
						} else {
							owner.graphics.setColor(16777215);
						}

						if (selectedIndex == row) {
							Draw.drawShadowText(owner.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, ((Metadata) owner.keyData.onlineSongs.elementAt((pageRow * 3) + row)).name, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						} else {
							owner.graphics.drawString(((Metadata) owner.keyData.onlineSongs.elementAt((pageRow * 3) + row)).name, GameConfig.screenWidth >> 1, 52 + (row * 18), 17);
						}
					}
				}

				if (pageRow > 0) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[0], GameConfig.pageArrowRects[1], 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[2], GameConfig.pageArrowRects[3]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				if ((pageRow + 1) * 3 < owner.keyData.onlineSongs.size()) {
					Draw.drawClipped(owner.graphics, helpImage, GameConfig.pageArrowRects[4], GameConfig.pageArrowRects[5], GameConfig.screenWidth - GameConfig.pageArrowRects[6] - 52, GameConfig.screenHeight - 17, GameConfig.pageArrowRects[6], GameConfig.pageArrowRects[7]);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("翻页", GameConfig.screenWidth >> 1, GameConfig.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
				}

				// details box of the selected song
				int boxWidth = 176;
				int boxHeight = 74;
				int bottomMargin = 23;
				owner.graphics.setColor(13421772);
				owner.graphics.fillRect(GameConfig.screenWidth - boxWidth + 2 >> 1, GameConfig.screenHeight - boxHeight + 2 - bottomMargin, boxWidth - 2, boxHeight - 2);
				owner.graphics.setColor(4351);
				owner.graphics.drawRect(GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight - bottomMargin, boxWidth, boxHeight);
				owner.graphics.setColor(1052768);
				owner.graphics.drawRect(GameConfig.screenWidth - boxWidth + 2 >> 1, GameConfig.screenHeight - boxHeight + 2 - bottomMargin, boxWidth - 2, boxHeight - 2);
				Metadata song = (Metadata) owner.keyData.onlineSongs.elementAt(pageRow * 3 + selectedIndex);
				Draw.drawWrapped(owner.graphics, "歌曲名称: " + song.name, 10, GameConfig.screenHeight - boxHeight - bottomMargin + 2, boxWidth - 10, 20, 12543);
				Draw.drawWrapped(owner.graphics, "歌曲等级: " + song.level, 10, GameConfig.screenHeight - boxHeight - bottomMargin + 20, boxWidth - 10, 20, 12543);
				Draw.drawWrapped(owner.graphics, "文件体积: " + song.sizeText, 10, GameConfig.screenHeight - boxHeight - bottomMargin + 38, boxWidth - 10, 20, 12543);
				Draw.drawWrapped(owner.graphics, "时间长度: " + song.length, 10, GameConfig.screenHeight - boxHeight - bottomMargin + 56, boxWidth - 10, 20, 12543);
				break;
			}
			// Wait screen: while both hints are empty, a spinner follows the message. (frameCount
			// % 80) / 20 picks one of four frames, each shown for 20 frames, so frameCount 45
			// gives index 2.
			case 13:
				if (owner.topHint == "" && owner.bottomHint == "") {
					String[] spinner = new String[] { "--", "\\", "|", "/" };
					Draw.drawWrapped(owner.graphics, dialogMessage + "..." + spinner[(int) (owner.frameCount % 80L) / 20], GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 50, GameConfig.screenWidth - 30, 17, 16777215);
					break;
				}
				Draw.drawWrapped(owner.graphics, dialogMessage, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 50, GameConfig.screenWidth - 30, 17, 16777215);
				break;
			default:
				break;
		}

		// Dialog box: its width is four fifths of the screen and its height the wrapped line count
		// times the font height plus 10, so 3 lines of 16 pixels give 58. It is drawn centred as
		// an offset shadow, a filled panel and two borders.
		if (confirmPending) {
			int boxWidth = GameConfig.screenWidth * 4 / 5;
			int boxMinHeight = 100;
			int boxHeight = Draw.wrapText(dialogMessage, owner.graphics.getFont(), boxWidth - 10, " ,?!").size() * owner.graphics.getFont().getHeight() + 10;
			owner.graphics.setColor(4473958);
			owner.graphics.fillRect((GameConfig.screenWidth - boxWidth >> 1) + 4, (GameConfig.screenHeight - boxHeight >> 1) + 4, boxWidth, boxHeight);
			owner.graphics.setColor(12303291);
			owner.graphics.fillRect((GameConfig.screenWidth - boxWidth) + 2 >> 1, (GameConfig.screenHeight - boxHeight) + 2 >> 1, boxWidth - 2, boxHeight - 2);
			owner.graphics.setColor(4351);
			owner.graphics.drawRect(GameConfig.screenWidth - boxWidth >> 1, GameConfig.screenHeight - boxHeight >> 1, boxWidth, boxHeight);
			owner.graphics.setColor(1052768);
			owner.graphics.drawRect((GameConfig.screenWidth - boxWidth) + 2 >> 1, (GameConfig.screenHeight - boxHeight) + 2 >> 1, boxWidth - 2, boxHeight - 2);
			Draw.drawWrapped(owner.graphics, dialogMessage, GameConfig.screenWidth >> 1, ((GameConfig.screenHeight - boxHeight) + 2 >> 1) + 5, boxWidth - 10, 17, 14487808);
		}

		// Hints are drawn after the dialog so they stay on top, and input is handled only after
		// all drawing.
		owner.drawHints();
		return this.handleInput();
	}

	/**
	 * Draws the shared background: fill, top strip, rising bubbles, then title sprite number
	 * background from helpImage, with -1 skipping the title.
	 */
	private void drawBackground(byte background) {
		owner.graphics.setColor(backgroundColor);
		owner.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		owner.graphics.drawImage(setTopImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < bubbles.length; ++i) {
			// a bubble that left the top is respawned below the screen
			if (bubbles[i].y < -35) {
				// randomInt(12) gives 0..11, mapped to size 0 (1 in 12), 1 (2 in 12), 2 (4 in 12)
				// or 3 (5 in 12).
				bubbles[i].size = (byte) randomInt(12);
				if (bubbles[i].size > 6) {
					bubbles[i].size = 3;
				} else if (bubbles[i].size > 2) {
					bubbles[i].size = 2;
				} else if (bubbles[i].size > 1) {
					bubbles[i].size = 1;
				}

				// x falls in 10..screenWidth - 11, and y starts 5..24 pixels below the screen.
				bubbles[i].x = 10 + randomInt(GameConfig.screenWidth - 20);
				bubbles[i].y = GameConfig.screenHeight + 5 + randomInt(20);
				// swingRange is 10..23 minus twice the size, and riseSpeed is 2..7 plus the size. y
				// drops by riseSpeed each frame.
				bubbles[i].swingRange = (byte) (10 + randomInt(14) - bubbles[i].size * 2);
				bubbles[i].swingStep = (byte) randomInt(4);
				bubbles[i].riseSpeed = (byte) (2 + randomInt(6) + bubbles[i].size);
			}

			bubbles[i].swingOffset += bubbles[i].swingStep;
			// swingOffset moves by swingStep and turns back once it passes ±swingRange.
			if (bubbles[i].swingOffset < -bubbles[i].swingRange || bubbles[i].swingOffset > bubbles[i].swingRange) {
				bubbles[i].swingStep = (byte) (-bubbles[i].swingStep);
			}

			bubbles[i].y -= bubbles[i].riseSpeed;
			// iconRects holds an (x, size) pair per bubble size in bubble.png.
			Draw.drawClipped(owner.graphics, bubbleImage, GameConfig.iconRects[bubbles[i].size * 2], 0, bubbles[i].x + bubbles[i].swingOffset, bubbles[i].y, GameConfig.iconRects[bubbles[i].size * 2 + 1], GameConfig.iconRects[bubbles[i].size * 2 + 1]);
		}

		// spriteRects holds four values per title: source x, source y, width and height. The
		// sprite is centred horizontally and within the top 28 pixels, so a 60 by 16 sprite on a
		// 240-pixel screen goes to (90, 6).
		if (background >= 0) {
			Draw.drawClipped(owner.graphics, helpImage, GameConfig.spriteRects[background * 4], GameConfig.spriteRects[(background * 4) + 1], (GameConfig.screenWidth - GameConfig.spriteRects[(background * 4) + 2]) / 2, (28 - GameConfig.spriteRects[(background * 4) + 3]) / 2, GameConfig.spriteRects[(background * 4) + 2], GameConfig.spriteRects[(background * 4) + 3]);
		}

	}

	// Runs one frame of the current state; returns the canvas's STATE_NONE while the menus keep running.
	public byte updateScreen() {
		// A pending transition is applied at the start of the next frame. STATE_NONE (1) is the
		// "no change" marker, so state 1 can never be entered through nextState.
		if (nextState != STATE_NONE) {
			this.setState(nextState);
		}

		switch (screenState) {
			// Main menu: initScreen only closes music and loads images here, so this case starts
			// track 2 itself.
			case 2:
				if (this.needsInit) {
					initScreen(this.screenState);
					owner.setHints("", "");
					owner.sound.playMidi((byte) 2, -1);
					owner.sound.startMidi();
				}

				// The menu item selects the next state. Items 5 and 6 leave the menus for the tutorial
				// or the exit, and reset nextState so no transition is left pending.
				nextState = this.drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Item 0 opens state 3 (names), 1 state 6 (keys), 2 and 4 state 8 (text), and
					// 3 state 7 (help).
					switch (selectedIndex) {
						case 0:
							nextState = 3;
							break;
						case 1:
							nextState = 6;
							break;
						case 2:
							nextState = 8;
							break;
						case 3:
							nextState = 7;
							break;
						case 4:
							nextState = 8;
							break;
						case 5:
							nextState = STATE_NONE;
							return GameCanvas.STATE_TUTORIAL;
						case 6:
							nextState = STATE_NONE;
							return GameCanvas.STATE_EXIT;
						default:
							break;
					}
				}
				break;
			// Name list: on entry the cursor is put on the last selected name.
			case 3:
				if (needsInit) {
					initScreen(screenState);
					restoreCursorFromTitle();
					owner.setHints("选择", "返回");
				}

				nextState = drawScreen();
				// Confirming with names present stores the highlighted name as selectedName and
				// opens the song list; with no names, the confirm is dropped.
				if (nextState == RESULT_CONFIRM && owner.keyData.names.size() > 0) {
					owner.keyData.selectedName = (String) owner.keyData.names.elementAt(pageRow * 4 + selectedIndex);
					nextState = 4;
					break;
				}
				if (nextState == RESULT_CONFIRM) {
					nextState = STATE_NONE;
				}
				break;
			// Song list: on entry the cursor is put on selectedSong.
			case 4:
				if (needsInit) {
					initScreen(screenState);
					syncCursorFromSelection();
					owner.setHints("选择", "返回");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Confirm stores the chosen index and paints a loading message, flushed with
					// repaint and serviceRepaints so it shows during the load. It then frees the
					// previous song and loads the new one: kind 1 from the resource at path, other
					// kinds from the bytes readSong returns for fileIndex.
					owner.keyData.selectedSong = pageRow * 7 + selectedIndex;
					owner.graphics.setColor(0);
					owner.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("正在加载,请稍候...", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
					owner.repaint();
					owner.serviceRepaints();
					enterScreen(true, -1);
					owner.setHints("", "");
					if (owner.song != null) {
						owner.song.release();
						owner.song = null;
						System.gc();
					}

					Entry song = (Entry) owner.keyData.songs.elementAt(owner.keyData.selectedSong);
					if (song.kind == 1) {
						owner.song = owner.loadResource(song.path);
					} else {
						owner.song = owner.loadResourceBytes(owner.keyData.readSong(song.fileIndex));
					}

					owner.keyData.prepareSong();
					// nextState is cleared before control passes to the game, so no change is
					// pending when the menus resume.
					this.nextState = STATE_NONE;
					return GameCanvas.STATE_GAME;
				}
				break;
			// Result set-up: computes the hit rate, ranks the result among the song's three
			// records, saves, stops the game's player and plays a tune chosen by the outcome.
			case 5:
				if (needsInit) {
					initScreen(screenState);
					ScoreRecord[] records = (ScoreRecord[]) owner.keyData.scoreTables.elementAt(owner.keyData.selectedSong);
					byte hitRate = (byte) (((owner.keyData.perfectCount + owner.keyData.hitCount) * 100) / owner.song.entries.size());
					int rank;

					// find the place of the new result in the top three
					for (rank = 0; rank < 3 && (owner.keyData.score <= records[rank].score && (hitRate <= records[rank].hitRate || owner.keyData.score != records[rank].score)); ++rank) {
					}

					// The loop stops at the first record the result beats: a higher score, or an
					// equal score with a higher hit rate. With scores 900, 700 and 500, a 700 with
					// hit rate 80 against 75 stops at rank 1. Rank 3 means off the board, and
					// selectedIndex 3 then highlights no row.
					selectedIndex = rank;
					if (rank < 3) {
						// Lower records shift down one place, dropping the third, before the new
						// one is written at rank.
						for (int moved = 2; moved > rank; --moved) {
							records[moved].name = records[moved - 1].name;
							records[moved].score = records[moved - 1].score;
							records[moved].hitRate = records[moved - 1].hitRate;
						}

						records[rank].name = owner.keyData.selectedName;
						records[rank].score = owner.keyData.score;
						records[rank].hitRate = hitRate;
					}

					owner.keyData.save();
					owner.setHints("重玩", "返回");
					// Errors while stopping the player are ignored, and the reference is cleared
					// only if all three calls succeed.
					if (owner.song.player != null) {
						try {
							owner.song.player.stop();
							owner.song.player.deallocate();
							owner.song.player.close();
							owner.song.player = null;
						} catch (Exception e) {
						}
					}

					// Track 7 plays for first place with a hit rate of 60 or more, 5 for any other
					// such result, and 6 below 60.
					if (hitRate >= 60) {
						if (selectedIndex == 0) {
							owner.sound.playMidi((byte) 7, 1);
						} else {
							owner.sound.playMidi((byte) 5, 1);
						}
					} else {
						owner.sound.playMidi((byte) 6, 1);
					}

					owner.sound.startMidi();
				}

				nextState = drawScreen();
				// 101 replays selectedSong through the same loading steps as the song list,
				// closing the music directly instead of calling enterScreen.
				if (nextState == 101) {
					owner.graphics.setColor(0);
					owner.graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					owner.graphics.setColor(16777215);
					owner.graphics.drawString("正在加载,请稍候...", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
					owner.repaint();
					owner.serviceRepaints();
					owner.setHints("", "");
					if (owner.song != null) {
						owner.song.release();
						owner.song = null;
						System.gc();
					}

					Entry song = (Entry) owner.keyData.songs.elementAt(owner.keyData.selectedSong);
					owner.sound.closeMidi();
					if (song.kind == 1) {
						owner.song = owner.loadResource(song.path);
					} else {
						owner.song = owner.loadResourceBytes(owner.keyData.readSong(song.fileIndex));
					}

					owner.keyData.prepareSong();
					this.nextState = STATE_NONE;
					return GameCanvas.STATE_GAME;
				}

				if (nextState == RESULT_CONFIRM) {
					enterScreen(true, 0);
					this.nextState = 2;
				}
				break;
			case 6:
				if (needsInit) {
					initScreen(screenState);
					owner.setHints("", "");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Back to the menu with item 1 highlighted, the item that opens this screen.
					enterScreen(true, 1);
					nextState = 2;
				}
				break;
			case 7:
				if (needsInit) {
					initScreen(screenState);
					owner.setHints("确定", "");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Back to the menu with item 3 highlighted.
					enterScreen(true, 3);
					nextState = 2;
				}
				break;
			case 8:
				if (needsInit) {
					initScreen(screenState);
					owner.setHints("确定", "");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Back to the menu with item 2 highlighted, even when the screen was opened
					// through item 4.
					enterScreen(true, 2);
					nextState = 2;
				}
				break;
			// Logo chain: 13 leads to 20, 20 to 14, and 14 to the menu with item 0 highlighted.
			case 13:
				if (needsInit) {
					initScreen(screenState);
					owner.setHints("", "");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					enterScreen(true, -1);
					nextState = 20;
				}
				break;
			case 14:
				if (needsInit) {
					initScreen(screenState);
					owner.setHints("", "");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					enterScreen(true, 0);
					nextState = 2;
				}
				break;
			// Manager set-up: rebuilds deletable from the kind-0 songs in list order, and the
			// deletion below depends on that order.
			case 16:
				if (needsInit) {
					initScreen(screenState);
					currentScreenId = 10;
					backgroundColor = 0;
					owner.keyData.deletable.removeAllElements();

					for (int i = 0; i < owner.keyData.songs.size(); ++i) {
						Entry song = (Entry) owner.keyData.songs.elementAt(i);
						if (song.kind == 0) {
							owner.keyData.deletable.addElement(song);
						}
					}

					pageRow = 0;
					selectedIndex = 0;
					owner.setHints("下载", "返回");
				}

				nextState = drawScreen();
				if (nextState == RESULT_CONFIRM) {
					// Confirm inside the delete dialog removes the song; without the dialog, the
					// right soft key fetches the online list.
					if (confirmPending) {
						Entry song = (Entry) owner.keyData.deletable.elementAt(pageRow * 5 + selectedIndex);

						try {
							// Errors from deleteSong are ignored, and the lists are updated
							// anyway.
							owner.keyData.deleteSong(song.fileIndex);
						} catch (Exception e) {
						}

						// find the same song among all songs by counting the downloaded ones
						int downloadedIndex = 0;

						// With kinds [1, 0, 1, 0] and deletable index 1, the kind-0 songs at 1 and
						// 3 count as 0 and 1, so songs index 3 is removed.
						for (int i = 0; i < owner.keyData.songs.size(); ++i) {
							if (((Entry) owner.keyData.songs.elementAt(i)).kind == 0) {
								if (downloadedIndex == pageRow * 5 + selectedIndex) {
									owner.keyData.songs.removeElementAt(i);
									// songs and scoreTables are parallel, so the same index is
									// removed from both.
									owner.keyData.scoreTables.removeElementAt(i);
									break;
								}

								++downloadedIndex;
							}
						}

						owner.keyData.deletable.removeElementAt(pageRow * 5 + selectedIndex);
						owner.keyData.save();
						// selectedSong goes back to 0 because the indices after the removed song
						// have shifted.
						owner.keyData.selectedSong = 0;
						pageRow = 0;
						selectedIndex = 0;
						owner.setHints("下载", "返回");
						confirmPending = false;
						this.nextState = STATE_NONE;
						break;
					}

					// List download: returnState 17 makes the wait screen open the online list
					// once downloading ends, and state 19 shows dialogMessage in the meantime.
					returnState = 17;
					downloading = true;
					dialogMessage = "正在下载网上歌曲的列表,请稍候";
					owner.downloader.request((byte) 0, "http://www.studio.example/songlist.asp");
					owner.downloader.begin();
					owner.setHints("", "取消");
					this.nextState = 19;
					break;
				}

				// 9 comes from the left soft key: it closes the dialog if one is open, else
				// returns to the menu with item 4 highlighted and empties the online list.
				if (nextState == 9) {
					if (confirmPending) {
						confirmPending = false;
						dialogMessage = "";
						owner.setHints("下载", "返回");
						this.nextState = STATE_NONE;
						break;
					}
					this.enterScreen(true, 4);
					owner.keyData.onlineSongs.removeAllElements();
					this.nextState = 2;
				}
				break;
			case 17:
				if (this.needsInit) {
					this.initScreen(this.screenState);
					this.selectedIndex = 0;
					owner.setHints("下载", "返回");
				}

				this.nextState = this.drawScreen();
				if (this.nextState == RESULT_CONFIRM) {
					Metadata song = (Metadata) owner.keyData.onlineSongs.elementAt(this.pageRow * 3 + this.selectedIndex);
					boolean alreadyStored = false;

					for (int i = 0; i < owner.keyData.songs.size(); ++i) {
						// A song counts as stored when an Entry.songId equals songId. songId must
						// parse as a decimal int, or parseInt throws.
						if (((Entry) owner.keyData.songs.elementAt(i)).songId == Integer.parseInt(song.songId)) {
							alreadyStored = true;
							break;
						}
					}

					// A duplicate shows a message dialog and stays. Otherwise the wait screen
					// opens, either with a running download or, when freeSpace is not above the
					// song size plus 1000, with only an error message.
					if (alreadyStored) {
						this.confirmPending = true;
						this.dialogMessage = "手机上已经存在了相同的歌曲,请选择其他歌曲后下载。";
						owner.setHints("", "返回");
						this.nextState = STATE_NONE;
					} else {
						this.downloading = true;
						if (owner.keyData.freeSpace() > song.size + 1000) {
							this.dialogMessage = "正在下载网上歌曲--" + song.name + "，视文件大小，可能需要较多时间，请稍候";
							owner.downloader.request((byte) 1, song.url);
							owner.downloader.begin();
							owner.setHints("", "取消");
						} else {
							this.dialogMessage = "所剩RMS存储空间不足，不能下载，请返回";
							owner.setHints("", "返回");
						}

						this.nextState = 19;
						this.returnState = 17;
					}
				}
				break;
			case 19:
				if (this.needsInit) {
					// The wait screen has no initScreen call, so the images and music of the
					// screen that opened it stay as they are; since needsInit is cleared only by
					// initScreen, these two assignments repeat every frame.
					this.currentScreenId = 13;
					this.backgroundColor = 0;
				}

				// drawScreen's result (STATE_NONE, previousState or returnState) becomes the next
				// state directly.
				this.nextState = this.drawScreen();
				break;
			case 20:
				if (this.needsInit) {
					this.initScreen(this.screenState);
					owner.setHints("", "");
				}

				this.nextState = this.drawScreen();
				if (this.nextState == RESULT_CONFIRM) {
					this.enterScreen(true, 0);
					this.nextState = 14;
				}
				break;
			default:
				break;
		}

		return GameCanvas.STATE_NONE;
	}

	/**
	 * Puts the song list cursor on selectedSong, treating -1 as song 0; song 15 gives page 2, row
	 * 1.
	 */
	private void syncCursorFromSelection() {
		int songIndex = owner.keyData.selectedSong;
		if (songIndex == -1) {
			songIndex = 0;
		}

		pageRow = songIndex / 7;
		selectedIndex = songIndex % 7;
	}

	/**
	 * Puts the name list cursor on selectedName, four per page. An empty selectedName or one no
	 * longer in names gives entry 0, and entry 6 gives page 1, row 2.
	 */
	private void restoreCursorFromTitle() {
		if (owner.keyData.selectedName == "") {
			pageRow = 0;
			selectedIndex = 0;
		} else {
			int nameIndex = owner.keyData.names.indexOf(owner.keyData.selectedName);
			if (nameIndex == -1) {
				nameIndex = 0;
			}

			pageRow = nameIndex / 4;
			selectedIndex = nameIndex % 4;
		}
	}
}
