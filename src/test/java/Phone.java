/*
 * Starts the game in-process through MicroEmulator's headless launcher, then finds the running
 * MIDlet and its canvas and drives them from the test thread by calling the canvas's key handlers
 * directly. Timing follows the game's own frame loop: frames waits on frameCount, and press holds
 * each key across frames. Every wait goes through until, which polls a condition and fails the
 * test instead of hanging. attach must run after every launch to refresh midlet and canvas.
 * restart relaunches and passes the old MIDlet to attach so that the new one can be told apart.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts vosMID in MicroEmulator headless, in-process with a memory record store, and drives it
 * through GameCanvas's own frame loop and key handlers.
 */
class Phone {
	/**
	 * Negative key codes handed straight to keyPressed and keyReleased; the soft keys are taken
	 * from GameCanvas so they match whatever it compares against.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = GameCanvas.KEY_SOFT_LEFT, SOFT_RIGHT = GameCanvas.KEY_SOFT_RIGHT;

	vosMID midlet;
	GameCanvas canvas;

	/** A new phone with an empty record store, the game just started. */
	static Phone start() {
		// The memory record store lives only in this process, so each fresh start begins empty
		// while restart keeps it; the last argument names the MIDlet class to launch.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/default/vosMID.xml", "vosMID" });
		Phone phone = new Phone();
		// With null as the old MIDlet, any vosMID that becomes current is taken as the new one.
		phone.attach(null);
		return phone;
	}

	/** A new phone on the main menu. */
	static Phone boot() {
		Phone phone = start();
		phone.press(FIRE);
		until("the main menu", () -> phone.screen() == 2);
		return phone;
	}

	private void attach(Object old) {
		// Comparing with old stops restart from attaching to the MIDlet that is still current
		// before initMIDlet replaces it.
		until("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof vosMID && MIDletBridge.getCurrentMIDlet() != old);
		midlet = (vosMID) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.gameCanvas;
		// Requiring frameCount above 0 ensures the frame loop has run at least once, so later
		// frames() calls count from a live loop.
		until("the canvas to be shown", () -> Display.getDisplay(midlet).getCurrent() == canvas && canvas.frameCount > 0);
	}

	/** Ends the game the way the exit state does and waits for its frame loop to stop. */
	void close() {
		// Setting paused is relied on to stop the loop; join waits at most 5 seconds, and neither
		// a timeout nor an interrupt is reported.
		Thread loop = canvas.thread;
		midlet.paused = true;
		try {
			if (loop != null)
				loop.join(5000);
		} catch (InterruptedException e) {
		}
	}

	/** Ends the game and starts it again on the same phone, record store and all. */
	void restart() throws Exception {
		vosMID old = midlet;
		close();
		// initMIDlet(true) launches the MIDlet again in the same emulator, so the in-memory record
		// store and anything saved in it carry over.
		common().initMIDlet(true);
		attach(old);
	}

	/**
	 * getInstance is called through reflection with access checks turned off, and invoked with
	 * null because it is static.
	 */
	static Common common() throws Exception {
		java.lang.reflect.Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		return (Common) instance.invoke(null);
	}

	/** From the main menu: the first name, then the first song, to its play screen. */
	void playTheFirstSong() {
		press(FIRE, FIRE);
		until("the song list", () -> screen() == 4);
		press(FIRE);
		until("the play screen", () -> canvas.state == GameCanvas.STATE_GAME);
	}

	/**
	 * Enters a screen state as a menu would, and waits out both the frame that may be running (its
	 * count goes up as it starts) and the next one, which sets the state up.
	 */
	void open(int state) {
		frames(1);
		canvas.screenManager.setState((byte) state);
		frames(2);
		until("state " + state, () -> screen() == state);
	}

	/** Waits for the results screen to be set up and drawn. */
	void results() {
		until("the results", () -> canvas.state == GameCanvas.STATE_SCREEN && screen() == 5 && "重玩".equals(canvas.topHint));
		frames(2);
	}

	byte screen() {
		return canvas.screenManager.screenState;
	}

	/** The state of the menu music's player (looping /mid/2.mid) or a jingle's. */
	int music() {
		// With no player yet this gives 0, the same value as Player.CLOSED.
		return canvas.sound.midPlayer == null ? 0 : canvas.sound.midPlayer.getState();
	}

	void frames(int n) {
		// The target is counted from the moment of the call: if the count is 10 and n is 2, it
		// waits for 12, which can be less than two whole frames if one is already running.
		long target = canvas.frameCount + n;
		until(n + " frames", () -> canvas.frameCount >= target);
	}

	/** A key press as the phone reports it: down for two frames, then up. */
	void press(int keyCode) {
		// Holding for two frames and waiting one more after the release gives the frame loop a
		// chance to see both the press and the release before the next key arrives.
		canvas.keyPressed(keyCode);
		frames(2);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	void press(int... keyCodes) {
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	/**
	 * Polls every 5 ms for up to 15 seconds. A timeout or an interrupt throws AssertionError
	 * naming what was awaited, so JUnit reports a failed test rather than an error.
	 */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
