/*
 * Holds static values shared by the screens: the screen size and bottomY, filled in by the
 * GameCanvas constructor, the text font, and fixed layout, timing and count constants. Only the
 * three screen fields and fallSpeed are non-final, so everything else is set when the class loads.
 */
import javax.microedition.lcdui.Font;

public class GameConfig {
	/**
	 * All three stay 0 until GameCanvas sets 176, 204 and 164, so any code that reads them earlier
	 * sees 0.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;
	static int bottomY = 0;

	//Font
	static Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Line breaks in text are carriage-return characters.
	 */
	public static final char NEWLINE = '\r';
	
	final static byte laneCount = 5;
	final static byte noteSpawn = 3;
	
	final static short hudY = 51;
	/**
	 * This is 83; the sum of two constants is itself a constant that fits in a byte, so no cast is
	 * needed.
	 */
	final static byte focusY = hudY + 32;
	final static byte digitPad = 23;
	
	final static byte kindZero = 0;
	final static byte kindOne = 1;
	final static byte kindTwo = 2;
	final static byte kindThree = 3;
	final static byte kindFour = 4;

	final static byte modeTwo = 2;
	final static byte modeThree = 3;
	final static byte modeFour = 4;
	final static byte modeZero = 0;
	final static byte modeOne = 1;

	final static byte rowCount = 18;
	final static short pageArrowRects[] = {50, 25, 7, 14, 60, 25, 7, 14};
	
	final static byte sideBar = 3;
	
	final static short padLayout[] = {
	0,56,31,0, 103,31,56,28, 0,57,59,56,
	25,0,113,84, 56,25,0,113,
	};//5 * 4 = 20
	
	final static short spriteRects[] = {
	0,0,76,20, 0,20,41,20, 0,40,42,21,
	0,61,73,21, 0,82,56,21, 0,103,73,19,
	};
	
	public final static int COLOR_PRIMARY = 0xBECBFD;
	
	final static byte cursorOffset = 17;
	
	final static byte menuMargin = 20;
	
	final static byte listRowHeight = 52;
	
	final static byte colCount = 3;
	
	final static byte mainMenu = 1;
	final static byte listStyle = 3;
	
	final static byte sideMenu = 2;
	
	final static byte menuCols = 7;
	
	final static int charHeight = 15;
	
	public final static int COLOR_SECONDARY = 0x0639F9;
	final static byte scrollSpeed = 40;
	
	/**
	 * Pixels a note falls per 30 ms. Not final, so it can change at run time.
	 */
	static short fallSpeed = 6;
	final static short fadeSteps = 30;

	final static short timeLimit = 120;
	
	
	final static short[] menuSize = {88, 90, 88, 105, 88, 120, 88, 135, 88, 150, 88, 165, 88, 180};
	final static byte headerGap = 7;
	
	
	final static short iconRects[] = {0,28,28,19, 47,13,60,7};
	
	final static byte tipCount = 3;
	final static byte levelCount = 3;
		
	final static short[] menuPos = {
	0,15,15,15, 30,15,45,15, 60,15,75,15, 90,15,
	};
	
	final static byte startLives = 3;

	final static byte zeroIndex = 0;
	/**
	 * Negative sentinel that no array index can equal.
	 */
	static final byte NONE_INDEX = -1;
	
	final static int menuLineH = 52;
	final static byte resultPages = 4;
	final static byte gapSize = 14;

	final static short tileSize = 32;
	final static short barWidth = 40;
	final static short hudSize = 20;
	final static short iconSize = 28;
}
