/*
 * Collects the layout numbers, coordinate tables, colours, default font and screen size used by a
 * Java ME lcdui program, all as static members with no methods. Most are compile-time constants.
 * The static block fills the array tables. fallSpeed and the three screen-size fields are mutable
 * shared state.
 */
import javax.microedition.lcdui.Font;

public class ScreenConfig {

	static final short[] SPRITE_TABLE_A;

	static final byte LAYOUT_MARGIN = 52;

	static final short[] SPRITE_TABLE_B;

	static final byte ROW_OFFSET = 3;

	static final byte COL_OFFSET = 7;

	static final byte CELL_SIZE = 6;

	static final short[] HUD_TABLE;

	static final short SCREEN_HEIGHT_HALF = 120;

	static final byte SPACING = 3;

	static final byte SPACING_SMALL = 3;

	static final short[] ICON_TABLE;
	
	static final byte LEVEL_ONE = 1;
	static final byte LEVEL_TWO = 2;
	static final byte LEVEL_THREE = 3;
	static final byte NO_LEVEL = -1;
	
	static final byte LEVEL_ZERO = 0;
	
	static final short SPEED_LIMIT = 30;
	
	/**
	 * In MIDP, face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL.
	 */
	static Font defaultFont = Font.getFont(0, 0, 8);

	/**
	 * Not final, so any code can change it; it starts at 6.
	 */
	static short fallSpeed = 6;

	static final short[] COORDS_A;

	static final short[] COORDS_B;

	static final short TIMING = 51;

	static final short BASE_X = 20;

	static final short HEIGHT_LIMIT = 32;

	static final short SCORE_STEP = 28;

	static final byte FIVE = 5;

	/**
	 * This is a carriage return, not a line feed.
	 */
	public static final char NEWLINE_CHAR = '\r';

	static final byte GAP = 3;

	static final byte PAD = 3;

	static final byte TEXT_Y = 83;

	static final byte PAD_ROWS = 17;

	static final byte PAD_COLS = 23;

	static final byte BUTTON_SIZE = 20;

	static final byte IDX_ZERO = 0;

	static final byte IDX_ONE = 1;
	
	static final byte IDX_TWO = 2;
	
	static final byte IDX_THREE = 3;
	
	static final byte ONE = 1;

	static final byte IDX_FOUR = 4;

	static final short WIDTH_LIMIT = 40;

	static final byte STEP_TWO = 2;

	static final byte STEP_THREE = 3;

	static final byte STEP_FOUR = 4;

	static final byte ORIGIN = 0;

	static {
		// The tables are flat pairs: COORDS_A keeps x at 88 while y steps by 15 from 90 to 180
		// over seven pairs, and COORDS_B steps the first value by 15 from 0 to 90 with 15 as every
		// second value.
		COORDS_A = new short[] { 88, 90, 88, 105, 88, 120, 88, 135, 88, 150, 88, 165, 88, 180 };
		COORDS_B = new short[] { 0, 15, 15, 15, 30, 15, 45, 15, 60, 15, 75, 15, 90, 15 };
		HUD_TABLE = new short[] { 0, 0, 76, 20, 0, 20, 41, 20, 0, 40, 42, 21, 0, 61, 73, 21, 0, 82, 56, 21, 0, 103, 73, 19 };
		SPRITE_TABLE_A = new short[] { 50, 25, 7, 14, 60, 25, 7, 14 };
		ICON_TABLE = new short[] { 0, 56, 31, 0, 103, 31, 56, 28, 0, 57, 59, 56, 25, 0, 113, 84, 56, 25, 0, 123 };
		SPRITE_TABLE_B = new short[] { 0, 28, 28, 19, 47, 13, 60, 7 };		
	}
	
	static final byte TOUCH_TOLERANCE = 14;
	
	static final byte DIGIT_WIDTH = 7;

	static final byte DIGIT_HEIGHT = 7;

	static final byte BAR_HEIGHT = 40;

	static final byte HUD_HEIGHT = 18;

	static final int MAX_SCORE = 15;

	static final int TIME_LIMIT = 54;

	/**
	 * Both colours have a zero top byte, leaving 0xRRGGBB.
	 */
	public static final int COLOR_PRIMARY = 0x00BECBFD;

	public static final int COLOR_SECONDARY = 0x000639F9;
	
	/**
	 * These are zero until assigned, so values derived from them before then come out as zero.
	 */
	static int screenWidth = 0;

	static int screenHeight = 0;

	static int screenCenterY = 0;
}
