/*
 * Runs the game's frame loop on a full-screen canvas. start() launches a thread that calls run(),
 * which applies any pending state through changeState, lets the active screen (ScreenManager,
 * GameScreen or TutorialScreen) update and draw into the shared off-screen image, then repaints
 * and sleeps so each frame takes about 60 ms. Key events fold into the keyMask bit set, which
 * screens poll with checkKeyMask and checkKeyState. Screens ask for a switch by returning a state
 * byte, where STATE_NONE means stay. The canvas also parses a packed song file into a MIDI player
 * and a list of notes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * All screens draw through this; it belongs to backBuffer, and paint only copies that image to
	 * the display.
	 */
	Graphics graphics;
	Image backBuffer;
	Thread thread;
	boolean running;
	/**
	 * One bit per held key, using the mask constants below; keyPressed sets bits, and keyReleased
	 * or a consuming checkKeyMask clears them.
	 */
	public int keyMask;
	public int keyCount;

	/**
	 * When this is set on the way from the game back to the menu, changeState closes and frees
	 * song.player, so song must be non-null whenever this is true.
	 */
	boolean midiStopped = false;
	
	public static final byte STATE_RESET   = 0;
	public static final byte STATE_NONE    = 1;
	public static final byte STATE_SCREEN  = 2;
	public static final byte STATE_GAME    = 3;
	public static final byte STATE_EXIT    = 4;
	public static final byte STATE_TUTORIAL= 5;

	/**
	 * Number keys use bits 0 to 9, and the actions, star, extra, soft keys and pound use bits 10
	 * to 19, so any mix of held keys fits in one int with no overlap.
	 */
	public static final int KEY_NUM0 = 0x00000001;
	public static final int KEY_NUM1 = 0x00000002;
	public static final int KEY_NUM2 = 0x00000004;
	public static final int KEY_NUM3 = 0x00000008;
	public static final int KEY_NUM4 = 0x00000010;
	public static final int KEY_NUM5 = 0x00000020;
	public static final int KEY_NUM6 = 0x00000040;
	public static final int KEY_NUM7 = 0x00000080;
	public static final int KEY_NUM8 = 0x00000100;
	public static final int KEY_NUM9 = 0x00000200;

	public final static int KEY_SOFT_RIGHT_MASK = 0x00020000;	
	public final static int KEY_SOFT_LEFT_MASK = 0x00040000;	
	public final static int KEY_POUND_MASK = 1 << 19;		// #
	public final static int KEY_STAR_MASK = 1 << 15;		// *
	public final static int KEY_EXTRA_MASK = 1 << 16;
	public final static int ACTION_UP = 1 << 10;
	public final static int ACTION_DOWN = 1 << 14;
	public final static int ACTION_LEFT = 1 << 11;
	public final static int ACTION_RIGHT = 1 << 13;
	public final static int ACTION_FIRE = 1 << 12;
	
	/**
	 * Raw key codes matched in keyToMask; KEY_POUND is the character code of '#'.
	 */
	public final static int KEY_POUND = '#';	
	public final static int KEY_SOFT_RIGHT = 22;	
	public final static int KEY_SOFT_LEFT = 21;	
	
	long frameCount;

	SoundPlayer sound;
	Song song;
	DownloadTask downloader;

	SplashScreen splash;
	
	TutorialScreen tutorial;
	
	public long keyTime;
	
	/**
	 * topHint is the right soft key's label, drawn at the right, and bottomHint is the left soft
	 * key's, drawn at the left; an empty label also disables that key in checkKeyState.
	 */
	public String topHint = "";
	public String bottomHint = "";
	
	//----------------------------------------------------------------------------
	public GameCanvas(vosMID parent) {
		setFullScreenMode(true);

		midlet = parent;

		// The size is fixed at 176 by 204 rather than read from the device, so bottomY, the row
		// where the hit bar is drawn, becomes 164.
		GameConfig.screenWidth = 176;
		GameConfig.screenHeight = 204;
		
		GameConfig.bottomY = GameConfig.screenHeight-40;

		backBuffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		graphics = backBuffer.getGraphics();
		
		screenManager = new ScreenManager(this);
		gameScreen = new GameScreen(this);
		
		keyData = new Keys();
		downloader = new DownloadTask(this);

		splash = new SplashScreen(this);
		
		sound = new SoundPlayer (this);

		// state starts at STATE_RESET, so no release branch runs and neither menu branch applies;
		// this call only marks the menu as current, and screenManager must already exist.
		changeState(STATE_SCREEN);
		
		graphics.setFont(GameConfig.font);
	}
	
	//----------------------------------------------------------------------------
	public boolean checkKeyState(int keyMask, boolean remove) {
		// Only the two soft-key masks can succeed, and only while their label is non-empty, so a
		// screen that clears a hint also silences that key; any other mask returns false.
		if ((keyMask == KEY_SOFT_LEFT_MASK && bottomHint != "") || (keyMask == KEY_SOFT_RIGHT_MASK && topHint != "")) {
			if (checkKeyMask(keyMask, remove))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Inset in pixels of both hint labels from the screen sides.
	 */
	int margin = 5;
	//----------------------------------------------------------------------------
	public void drawHints() {
		// Both labels sit 20 px above the bottom, at y 184. A held soft key is polled without
		// being consumed, and it switches its label from the pale fill to the full yellow one.
		if (topHint != "") {
			if (checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, false))
				Draw.drawOutlinedText(graphics, 0x000000, 0xffff00, topHint, GameConfig.screenWidth-margin, GameConfig.screenHeight-20, (Graphics.TOP|Graphics.RIGHT));
			else
				Draw.drawOutlinedText(graphics, 0x000000, 0xffffcc, topHint, GameConfig.screenWidth-margin, GameConfig.screenHeight-20, (Graphics.TOP|Graphics.RIGHT));
		}
		
		if (bottomHint != "") {
			if (checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, false))
				Draw.drawShadowText (graphics, 0x000000, 0xffff00, bottomHint, margin, GameConfig.screenHeight-20, (Graphics.TOP|Graphics.LEFT));
			else
				Draw.drawShadowText (graphics, 0x000000, 0xffffcc, bottomHint, margin, GameConfig.screenHeight-20, (Graphics.TOP|Graphics.LEFT));
		}
	}
	
	//----------------------------------------------------------------------------
	public void setHints(String ltop, String lbottom) {
		topHint = ltop;
		bottomHint = lbottom;
	}

	//----------------------------------------------------------------------------
	private void changeState(byte nextState) {
		// The first switch frees what the current state holds, and the second prepares the next
		// one.
		previousState = state;
		// Release resources of current screen.
		switch (state) {
			case STATE_GAME:
				gameScreen.clearImages();
				break;
			case STATE_SCREEN:
				screenManager.enterScreen(true, -1);
				break;
			case STATE_TUTORIAL:
				tutorial.releaseImages();
				tutorial = null;
		}
		switch (nextState) {
			case STATE_RESET:
				state = STATE_RESET;
				break;
			case STATE_GAME:
				gameScreen.loadImages();
				gameScreen.reset();
				state = STATE_GAME;
				break;
			case STATE_SCREEN:
				// The menu's starting state depends on where control came from: after the game it
				// depends on midiStopped, and after the tutorial it enters screen 5 and then takes
				// state 2. Any other origin leaves screenManager untouched.
				if (state == STATE_GAME) {
					if (midiStopped) {
						if (song.player != null) {
							// If any release call throws, the rest are skipped and song.player
							// keeps its reference.
							try {
								song.player.stop();
								song.player.deallocate();
								song.player.close();
								song.player = null;
							}
							catch (Exception ex) {
							}
						}
						screenManager.setState((byte) 2);
						midiStopped = false;
					} else {
						screenManager.setState((byte) 5);
					}
				} else if (state == STATE_TUTORIAL) {
					screenManager.enterScreen(true, 5);
					screenManager.setState((byte) 2);
				}
				state = STATE_SCREEN;
				break;
			case STATE_EXIT:
				state = STATE_EXIT;
				// run sees this flag on its next pass and calls midlet.exit.
				midlet.paused = true;
				break;
			case STATE_TUTORIAL:
				tutorial = new TutorialScreen(this);
				tutorial.loadImages ();
				state = STATE_TUTORIAL;
				break;
		}
		// This overrides every assignment above, so state always ends as nextState, even for
		// values with no case. Clearing pendingState keeps run from applying the same switch again
		// on the next frame.
		state = nextState;
		pendingState = STATE_NONE;
	}

	//----------------------------------------------------------------------------
	public boolean checkKeyMask (int mask, boolean remove) {
		// Every bit of mask must be held, so a mask of ACTION_UP|ACTION_FIRE needs both keys. With
		// remove set, the bits are cleared, turning a held key into one event until keyPressed
		// sets it again.
		if ((keyMask & mask) == mask) {
			if (remove)
				keyMask &= ~mask;
			
			return true;
		}
		
		return false;
	}
	
	//----------------------------------------------------------------------------
	private int keyToMask(int keyCode) {
		boolean hasKey = true;
		int result = 0;
		
		// Soft keys return at once, and digit, pound and star codes map to their own bits. Any
		// other code falls back to its game action. A code that matches nothing gives 0, which
		// makes keyPressed and keyReleased no-ops.
		switch (keyCode) {
		case KEY_SOFT_LEFT:
			return KEY_SOFT_LEFT_MASK;  
		case KEY_SOFT_RIGHT:
			return KEY_SOFT_RIGHT_MASK;
		case Canvas.KEY_NUM0:   result = KEY_NUM0;  break;
		case Canvas.KEY_NUM1:   result = KEY_NUM1;  break;
		case Canvas.KEY_NUM2:   result = KEY_NUM2;  break;
		case Canvas.KEY_NUM3:   result = KEY_NUM3;  break;
		case Canvas.KEY_NUM4:   result = KEY_NUM4;  break;
		case Canvas.KEY_NUM5:   result = KEY_NUM5;  break;
		case Canvas.KEY_NUM6:   result = KEY_NUM6;  break;
		case Canvas.KEY_NUM7:   result = KEY_NUM7;  break;
		case Canvas.KEY_NUM8:   result = KEY_NUM8;  break;
		case Canvas.KEY_NUM9:   result = KEY_NUM9;  break;
		case KEY_POUND:  result = KEY_POUND_MASK;  break;
		case KEY_STAR:   result = KEY_STAR_MASK;   break;
		default:
			hasKey = false;
		}

		if (!hasKey)
		{
			switch (getGameAction (keyCode))
			{
				case Canvas.UP:
					result = ACTION_UP;
					break;
				case Canvas.DOWN:
					result = ACTION_DOWN;
					break;
				case Canvas.LEFT:
					result = ACTION_LEFT;
					break;
				case Canvas.RIGHT:
					result = ACTION_RIGHT;
					break;
				case Canvas.FIRE:
					result = ACTION_FIRE;
					break;
			}
		}

		return result;
	}

	vosMID midlet;

	/**
	 * Runs when the canvas leaves the screen. The resumed flag makes run skip its work until
	 * showNotify clears it; keys are cleared so nothing held at that moment stays set, and a
	 * running game is paused.
	 */
	public void hideNotify()
	{
		midlet.resumed = true;

		resetKeys ();

		if (!sound.isMidiPlaying ())
			sound.stopMidi ();

		if (state == STATE_GAME)
			gameScreen.setPaused (true);
	}

	//----------------------------------------------------------------------------
	public void keyPressed (int keyCode) {
		keyMask |= keyToMask(keyCode);
	}
	
	//----------------------------------------------------------------------------
	public void keyReleased (int keyCode) {
		keyMask &= ~keyToMask(keyCode);
	}
	
	Keys keyData;
	
	//----------------------------------------------------------------------------
	byte state;
	/**
	 * Set from each screen's update return and applied at the start of the next frame; STATE_NONE
	 * means no change.
	 */
	byte pendingState;
	byte previousState;
	
	public boolean ready;
	
	//----------------------------------------------------------------------------
	public Song loadResourceBytes(byte[] res)
	{
		// Parses a song held in memory. The layout is an 8-byte tag, then midiSize, duration and
		// songId, a 20-byte url, a 20-byte content type, a 30-byte file name and a big-endian
		// 16-bit format (92 bytes so far), then midiSize bytes of MIDI and notes to the end. A bad
		// tag or any exception, including a null array, returns null.
		Song player = new Song();

		DataInputStream dis = null;
		ByteArrayInputStream is = null;

		try {
			is = new ByteArrayInputStream(res);
			dis = new DataInputStream(is);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {

			player.buffer = new byte[8];
			dis.read(player.buffer);
			if (!(new String(player.buffer)).equals("zyj_PVF_")) {

				System.out.println("The file's format is not correct!");
				return null;
			}
			// header values are little-endian 32-bit integers
			for (int i = 0; i < 4; i++) {
				// Example: the bytes 10 27 00 00 (hex) give 0x2710, which is 10000.
				int n = dis.readByte() & 0xff;
				player.midiSize = player.midiSize | (n << (8 * i));
			}

			for (int i = 0; i < 4; i++) {
				int n = dis.readByte() & 0xff;
				player.duration = player.duration | (n << (8 * i));
			}

			for (int i = 0; i < 4; i++) {
				int n = dis.readByte() & 0xff;
				player.songId = player.songId | (n << (8 * i));
			}

			byte[] b = new byte[20];
			dis.read(b);
			// new String keeps all 20 bytes in the default encoding, so any padding stays in the
			// value.
			player.url = new String(b);

			// 内容类型

			b = new byte[20];
			dis.read(b);
			player.contentType = new String(b);

			// 文件名

			b = new byte[30];
			dis.read(b);
			player.fileName = new String(b);

			player.format = dis.readShort();

			// 音频数据

			player.data = new byte[player.midiSize];
			dis.read(player.data, 0, player.midiSize);
			
			// The MIDI bytes get their own stream, so the player sees only them, and the note data
			// after them is read separately.
			player.player = Manager.createPlayer(new ByteArrayInputStream(player.data), "audio/midi");

			// The song plays once; realize returns at once because prefetch has already realized
			// the player.
			player.player.setLoopCount(1);

			player.player.prefetch();

			player.player.realize();

			// A missing or failing volume control is ignored, so the song still loads at the
			// device's volume.
			try {
				// 音量设置
				VolumeControl v=(VolumeControl)player.player.getControl("VolumeControl");
				
				if(v != null)  {
					v.setLevel(keyData.volume);
				}
				 
			} catch (Exception e) {
				
			}
			
			// status counts the fields of the current note from 1 to 4 and returns to 0 once the
			// note is stored.
			int status = 0;
			
			player.entries = new Vector();
			Note note = null;
			
			// each note: lane byte, 32-bit little-endian time, column byte, tone byte
			int i = dis.read();
			
			// The four time bytes are read right after the lane and fed in as the next i. Example:
			// 02, 20 03 00 00, 01, 05 gives lane 2, time 800, column 1, tone 5. Data that ends
			// before a lane stops the loop cleanly, data that ends inside the time throws so null
			// is returned, and data that ends after the time or column drops the unfinished note.
			while (i != -1) {
				status++;
				
				switch (status) {
					case 1:
						note = new Note();
						note.lane = (char)i;
						break;
					case 2:
						note.time = i;
						break;
					case 3:
						note.column = (char)i;
						break;
					case 4:
						note.tone = (char)i;

					player.entries.addElement (note);
					
					status = 0;
				}
				
				if (status == 1) {
					int n = 0;
					
					for (int ip = 0; ip < 4; ip++) {
						n = n | ((dis.readByte() & 0xff) << (8*ip));
					}
					
					i = n;
				} else 
					i = dis.read();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return player;
	}

	//----------------------------------------------------------------------------
	public Song loadResource(String filename)
	{
		// Same layout as loadResourceBytes, but read from a resource, which may return fewer bytes
		// than asked of one read, hence readFully. A missing resource gives a null stream, the
		// first read throws, and the method returns null. The stream is closed on every path.
		Song player = new Song();

		DataInputStream dis = null;
		InputStream is = null;

		try {
			is = this.getClass().getResourceAsStream(filename);
			dis = new DataInputStream(is);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {

			player.buffer = new byte[8];
			dis.readFully(player.buffer);
			if (!(new String(player.buffer)).equals("zyj_PVF_")) {

				System.out.println("The file's format is not correct!");
				return null;
			}
			// header values are little-endian 32-bit integers
			for (int i = 0; i < 4; i++) {
				int n = dis.readByte() & 0xff;
				player.midiSize = player.midiSize | (n << (8 * i));
			}

			for (int i = 0; i < 4; i++) {
				int n = dis.readByte() & 0xff;
				player.duration = player.duration | (n << (8 * i));
			}

			for (int i = 0; i < 4; i++) {
				int n = dis.readByte() & 0xff;
				player.songId = player.songId | (n << (8 * i));
			}

			byte[] b = new byte[20];
			dis.readFully(b);
			player.url = new String(b);

			// 内容类型

			b = new byte[20];
			dis.readFully(b);
			player.contentType = new String(b);

			// 文件名

			b = new byte[30];
			dis.readFully(b);
			player.fileName = new String(b);

			player.format = dis.readShort();

			// 音频数据

			player.data = new byte[player.midiSize];
			dis.readFully(player.data, 0, player.midiSize);
			
			player.player = Manager.createPlayer(new ByteArrayInputStream(player.data), "audio/midi");

			player.player.setLoopCount(1);

			player.player.prefetch();

			player.player.realize();

			try {
				// 音量设置
				VolumeControl v=(VolumeControl)player.player.getControl("VolumeControl");
				
				if(v != null)  {
					v.setLevel(keyData.volume);
				}
				
			} catch (Exception e) {
				
			}
			
			int status = 0;
			
			player.entries = new Vector ();
			Note note = null;
			
			// each note: lane byte, 32-bit little-endian time, column byte, tone byte
			int i = dis.read();
			
			while (i != -1) {
				status++;
				
				switch (status) {
					case 1:
						note = new Note();
						note.lane = (char)i;
						break;
					case 2:
						note.time = i;
						break;
					case 3:
						note.column = (char)i;
						break;
					case 4:
						note.tone = (char)i;

					player.entries.addElement(note);
					
					status = 0;
				}
				
				if (status == 1) {
					int n = 0;
					
					for (int ip = 0; ip < 4; ip++) {
						n = n | ((dis.readByte() & 0xff) << (8*ip));
					}
					
					i = n;
				} else 
					i = dis.read();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}

		return player;
	}

	//----------------------------------------------------------------------------
	public void paint(Graphics g) {
		// Screens draw only into backBuffer during run, so paint just copies the finished frame.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	GameScreen gameScreen;
	ScreenManager screenManager;
	//----------------------------------------------------------------------------
	public void drawSpendTime (Graphics g) {
		// Draws the value last given to setSpendTime in red at (5, 30).
		g.setColor(0xff0000);
		
		g.drawString("spendTime: " + spendTime, 5, 30, 0);
	}
	
	//**************************************************
	public void resetKeys ()
	{
		// Called from hideNotify and TutorialScreen.setStep, so a key held across the change does
		// not count afterwards.
		keyMask = 0;
		keyCount = 0;
		keyTime = 0;
	}

	//----------------------------------------------------------------------------
	long spendTime = 0;
	
	public void run() {
		long startTime = System.currentTimeMillis ();
		
		while (true) {
			// An exit requested through changeState(STATE_EXIT) ends the thread here.
			if (midlet.paused) {
				midlet.exit();
				return;
			}
			
			// While hidden, the loop does no updating or repainting until showNotify clears
			// resumed.
			if (midlet.resumed) {
				if (!sound.isMidiPlaying ())
					sound.stopMidi ();
				
				continue;
			}

			++frameCount;
			
			// A switch requested last frame takes effect before this frame's update, so the new
			// screen runs at once.
			if (pendingState != STATE_NONE)
				changeState(pendingState);
			
			if (state == STATE_SCREEN) {
				if (screenManager != null)
				pendingState = screenManager.updateScreen();
			} else if (state == STATE_GAME) {
				if (gameScreen != null) 
					pendingState = gameScreen.update();
			} else if (state == STATE_TUTORIAL) {
				if (tutorial != null)
					pendingState = tutorial.update();
			}

			// serviceRepaints waits until paint has copied backBuffer, so the next update cannot
			// draw over a frame that is still being shown.
			repaint(); 
			serviceRepaints();
			
			long endTime = System.currentTimeMillis ();
			// Frames are padded to 60 ms: 20 ms of work sleeps 40 ms, and 60 ms or more only
			// yields.
			try {
				if ((endTime - startTime) < (60))
					thread.sleep (60 - (endTime - startTime));
				else 
					thread.yield ();
			} catch (Exception ex) {
				ex.printStackTrace ();
			}
			
			startTime = System.currentTimeMillis ();
		}
	}
	
	//----------------------------------------------------------------------------
	public void setSpendTime(long spendTime)
	{
		this.spendTime = spendTime;
	}

	public void showNotify()
	{
		midlet.resumed = false;

		// Music restarts only on the menu and not while screenManager is in screen state 5.
		if (state == STATE_SCREEN && sound.isMidiPlaying() &&
			screenManager.screenState != 5)
			sound.startMidi ();
	}

	//----------------------------------------------------------------------------
	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	//----------------------------------------------------------------------------
	public void stop() {
		thread = null;
	}

}
