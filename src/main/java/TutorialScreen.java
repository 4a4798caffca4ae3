/*
 * Runs a two-round timing tutorial. GameCanvas creates it on entering STATE_TUTORIAL and calls
 * loadImages, which loads the art and starts the welcome step. On each frame, update applies the
 * step chosen last frame, draw renders into canvas.graphics, and updateStep reads the keys to pick
 * the next step. In each timed round a button falls toward the hit bar, and the player must press
 * the marked lane near the 800 ms target. STEP_DONE makes update return STATE_SCREEN to the
 * canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TutorialScreen {
	
	public byte step;
	GameCanvas canvas;
	Image redBtnImage;
	Image pad2Image;
	Image hitBarImage;
	Image lineImage;
	Image bgImage;
	/**
	 * Tells the shared fail and success steps which round produced them.
	 */
	public byte previousStep;
	Image greenBtnImage;
	Image tipImage;
	Image pad1Image;
	boolean hasSelection;
	/**
	 * Time in ms at which the falling button reaches its hit position; elapsed counts up toward
	 * it.
	 */
	int targetTime;	
	byte selectedIndex;
	/**
	 * Step chosen by the last draw; STEP_IDLE means keep the current step.
	 */
	public byte nextState;
	boolean hasAllKeys = false;
	
	public final static byte STEP_ZERO = 0;  
	public final static byte STEP_IDLE = 1;  
	public final static byte STEP_WELCOME = 2;  
	public final static byte STEP_TIMED_START = 3;
	public final static byte STEP_PAD1_TIMING = 4;
	public final static byte STEP_PAD1_FAIL = 5;
	public final static byte STEP_PAD1_OK = 6;
	public final static byte STEP_PAD2_INTRO = 7;
	public final static byte STEP_PAD2_TIMING = 8;
	public final static byte STEP_PAD2_END = 9;
	public final static byte STEP_DONE = 10;
	
	//--------------------------------------------------------------------------
	public TutorialScreen(GameCanvas canvas) {
		this.canvas = canvas;
		canvas.setHints("继续", "结束");
		
		// with the default arrow-key layout the number keys 4/2/5/8/6 also work as pads
		if(canvas.keyData.keyCodes[0] == GameCanvas.ACTION_LEFT && canvas.keyData.keyCodes[1] == GameCanvas.ACTION_UP &&
				canvas.keyData.keyCodes[2] == GameCanvas.ACTION_FIRE && canvas.keyData.keyCodes[3] == GameCanvas.ACTION_DOWN &&
				canvas.keyData.keyCodes[4] == GameCanvas.ACTION_RIGHT)
			hasAllKeys = true;
		else
			hasAllKeys = false;
	}
	
	//--------------------------------------------------------------------------
	public void setStep(byte value) {
		// Resetting the keys stops the key that caused this change from counting in the new step,
		// and nextState returns to STEP_IDLE so update does not apply the step twice.
		previousStep = step;
		step = value;
		nextState = STEP_IDLE;
		
		canvas.resetKeys ();
	}
	
	//--------------------------------------------------------------------------
	public void releaseImages() {
		// Only drops the image references; GameCanvas drops this object right after calling this.
		greenBtnImage = null;
		bgImage = null;
		pad1Image = null;
		pad2Image= null;
		lineImage = null;
		hitBarImage = null;
		redBtnImage = null;
		tipImage = null;
	}
	
	long elapsed;
	long spare;
	//--------------------------------------------------------------------------
	private byte updateStep() {
	
		// The selection is rebuilt from held keys on every frame, so it lasts only while a key is
		// down.
		hasSelection = false;
		
		// The left soft key works while bottomHint is set, and every step here keeps it set. From
		// the fail step it retries the round that failed, telling the rounds apart by
		// previousStep; from any other step it ends the tutorial.
		if (canvas.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true))
			switch (step) {
				case STEP_DONE:
					return STEP_DONE;
				case STEP_PAD1_FAIL:  
					if (previousStep == STEP_PAD1_TIMING) {
						try
						{
							tipImage = Image.createImage("/teach2_one.png");
						}
						catch (IOException ex)
						{
							
						}
						canvas.setHints("继续", "结束");
						return STEP_TIMED_START;
					} else {
						try
						{
							tipImage = Image.createImage("/teach3_two.png");
						}
						catch (IOException ex)
						{
							
						}
						canvas.setHints("继续", "结束");
						return STEP_PAD2_INTRO;
					}
				case STEP_PAD2_END:
					return STEP_DONE;
				default:
					return STEP_DONE;
			}

		// During both timed rounds topHint is empty, so the right soft key is ignored and only a
		// lane key or the left soft key counts.
		if (canvas.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
			switch (step) {
				case STEP_WELCOME:
					try
					{
						tipImage = Image.createImage("/teach2_one.png");
					}
					catch (IOException ex)
					{
						
					}
					canvas.setHints("继续", "结束");
					return STEP_TIMED_START;
				case STEP_TIMED_START:
					tipImage = null;
					elapsed = 0;
					targetTime = 800;
					canvas.setHints("", "结束");
					return STEP_PAD1_TIMING;
				// Fail and success share this path: after round one the second round follows, and
				// after round two the end page follows.
				case STEP_PAD1_FAIL: 
				case STEP_PAD1_OK: 
					if (previousStep == STEP_PAD1_TIMING) {
						try
						{
							tipImage = Image.createImage("/teach3_two.png");
						}
						catch (IOException ex)
						{
							
						}
						canvas.setHints("继续", "结束");
						return STEP_PAD2_INTRO;
					} else {
						try
						{
							tipImage = Image.createImage("/teach6_end.png");
						}
						catch (IOException ex)
						{
							
						}
						canvas.setHints("继续", "结束");
						return STEP_PAD2_END;
					}
				case STEP_PAD2_INTRO:
					tipImage = null;
					elapsed = 0;
					targetTime = 800;
					canvas.setHints("", "结束");
					return STEP_PAD2_TIMING;
				case STEP_PAD2_END:
					return STEP_DONE;
			}
		}
	
		// The configured lane keys are checked in order and the last held one wins; with the
		// default layout the number keys then override it.
		for (int i=0; i<5; ++i)
			if (canvas.checkKeyMask(canvas.keyData.keyCodes[i], false)) {
				hasSelection = true;
				selectedIndex = (byte)i;
			}

		if (hasAllKeys) {
			if (canvas.checkKeyMask(GameCanvas.KEY_NUM4, false)) {
				hasSelection = true;
				selectedIndex = 0;
			} else if (canvas.checkKeyMask(GameCanvas.KEY_NUM2, false)) {
				hasSelection = true;
				selectedIndex = 1;
			} else if (canvas.checkKeyMask(GameCanvas.KEY_NUM5, false)) {
				hasSelection = true;
				selectedIndex = 2;
			} else if (canvas.checkKeyMask(GameCanvas.KEY_NUM8, false)) {
				hasSelection = true;
				selectedIndex = 3;
			} else if (canvas.checkKeyMask(GameCanvas.KEY_NUM6, false)) {
				hasSelection = true;
				selectedIndex = 4;
			}
		}
			
		// elapsed grows by 15 each frame. The window of -50 to +30 around 800 accepts 750 to 825,
		// which is six frames; the first value past +30 is 840, and that fails the round. Presses
		// before 750 are ignored. Round one wants lane 1 and round two wants lane 3.
		if (step == STEP_PAD1_TIMING || step == STEP_PAD2_TIMING) {
			if (step == STEP_PAD1_TIMING && hasSelection && selectedIndex == 1)
				if ((elapsed - targetTime) >= -50 && (elapsed - targetTime) <= 30) {
					try
					{
						tipImage = Image.createImage("/teach4_success.png");
					}
					catch (IOException ex)
					{
						
					}
					canvas.setHints("继续", "结束");
					return STEP_PAD1_OK;
				}
			
			// Success in round two also goes to STEP_PAD1_OK; because previousStep is
			// STEP_PAD2_TIMING, continuing leads to the end page.
			if (step == STEP_PAD2_TIMING && hasSelection && selectedIndex == 3)
				if ((elapsed - targetTime) >= -50 && (elapsed - targetTime) <= 30) {
					try
					{
						tipImage = Image.createImage("/teach4_success.png");
					}
					catch (IOException ex)
					{
						
					}
					canvas.setHints("继续", "结束");
					return STEP_PAD1_OK;
				}
			
			// Both rounds report a miss as STEP_PAD1_FAIL, and the left soft key gets a new label.
			if (elapsed - targetTime > 30) {
				try
				{
					tipImage = Image.createImage("/teach5_failed.png");
				}
				catch (IOException ex)
				{
					
				}
				canvas.setHints("继续", "重来");
				return STEP_PAD1_FAIL;
			}
		}
		
		return STEP_IDLE;
	} 
	
	//--------------------------------------------------------------------------
	void selectPad(int x, int y) {
		// Touches above y 28 clear the selection. Below that, x picks a lane in fifths of the
		// width, 35 px each at 176, each taking the border pixel on its left.
		if (y >= 28) {
			hasSelection = true;
			
			 if (x >= 0 && x < (GameConfig.screenWidth/5))
				selectedIndex = 0; 
			else if (x >= GameConfig.screenWidth/5 && x < 2 * GameConfig.screenWidth/5)
				selectedIndex = 1;
			else if (x >= 2 * GameConfig.screenWidth/5 && x < 3 * GameConfig.screenWidth/5)
				selectedIndex = 2;
			else if (x >= 3 * GameConfig.screenWidth/5 && x < 4 * GameConfig.screenWidth/5)
				selectedIndex = 3;
			else if (x >= 4 * GameConfig.screenWidth/5 && x < GameConfig.screenWidth)
				selectedIndex = 4;
		} else {
			hasSelection = false;
		}
	}

	//--------------------------------------------------------------------------
	public void loadImages() {
		// All images load in one try block, so a failure leaves that image and every later one
		// null; the welcome step starts either way.
		try {
			greenBtnImage = Image.createImage("/greenbtn.png");
			bgImage = Image.createImage("/bg.png");
			pad1Image = Image.createImage("/pad1.png");
			pad2Image = Image.createImage("/pad2.png");
			lineImage = Image.createImage("/line.png");
			hitBarImage = Image.createImage("/hitBar.png");
			redBtnImage = Image.createImage("/redbtn.png");
			tipImage = Image.createImage("/teach1_welcome.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStep(STEP_WELCOME);
	}
	
	//--------------------------------------------------------------------------
	public byte draw () {
		canvas.graphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// i*176/5 is evaluated left to right, so lines fall at x -1, 34, 69, 104, 139 and 175, one
		// at each lane edge including the right border.
		for(int i=0; i<6; i++) {
			canvas.graphics.drawImage(lineImage, -1 + i * GameConfig.screenWidth / 5, 0, Graphics.TOP | Graphics.LEFT);
		}
	
		if (step == STEP_PAD1_TIMING || step == STEP_PAD2_TIMING) {
			// The button's y is bottomY minus the remaining time scaled by fallSpeed pixels per 30
			// ms, minus 10. With fallSpeed 6, elapsed 15 gives 164 - 157 - 10 = -3, and elapsed
			// 800 gives 154.
			elapsed += 15;
			
			canvas.graphics.drawImage(greenBtnImage, 1 * (GameConfig.screenWidth/5) + 1, GameConfig.bottomY - (int)((targetTime - elapsed) * GameConfig.fallSpeed/30) - 10, Graphics.TOP | Graphics.LEFT);
			
			if (step == STEP_PAD2_TIMING)
				canvas.graphics.drawImage(redBtnImage, 3*(GameConfig.screenWidth/5) + 1, GameConfig.bottomY - (int)((targetTime - elapsed)*GameConfig.fallSpeed/30) - 10, Graphics.TOP | Graphics.LEFT);
		}
			
		// Redrawing the bottom 40 px of the background hides any button that has fallen below
		// bottomY, before the hit bar goes on top.
		Draw.drawClipped(canvas.graphics, bgImage, 0, GameConfig.bottomY, 0, GameConfig.bottomY, GameConfig.screenWidth, 40);
		
		canvas.graphics.drawImage(hitBarImage, 0, GameConfig.bottomY, Graphics.TOP | Graphics.LEFT);
	
		// The selected lane swaps in the pressed pad image one pixel further right; all pads hang
		// from y 190.
		for (int i=0; i<5; ++i)
			if (hasSelection && i == selectedIndex)
				canvas.graphics.drawImage(pad2Image, i*GameConfig.screenWidth/5 + 2, GameConfig.bottomY + 26, Graphics.LEFT | Graphics.BOTTOM);
			else
				canvas.graphics.drawImage(pad1Image, i*GameConfig.screenWidth/5 + 1, GameConfig.bottomY + 26, Graphics.LEFT | Graphics.BOTTOM);
		
		if (canvas.keyData.showKeys) {
			int x;
			
			x = GameConfig.screenWidth / 5;
			
			// With x = 35, key names are centred on each lane at 17, 52, 87, 122 and 157.
			for (int i=0; i<5; ++i)
				Draw.drawShadowText (canvas.graphics, 0xffdd00, 0x000000, Draw.keyName(canvas.keyData.keyCodes[i]), x/2 + i*x, GameConfig.bottomY + 23, Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		if (tipImage != null)
			canvas.graphics.drawImage(tipImage, GameConfig.screenWidth>>1, (GameConfig.screenHeight-200)>>1, Graphics.TOP | Graphics.HCENTER);

		canvas.drawHints();
		
		// Input is judged after drawing, against this frame's elapsed value.
		return updateStep();
	}
	
	//--------------------------------------------------------------------------
	public byte update () {
		// A step chosen last frame is applied before drawing, so its images and hints show from
		// this frame on.
		if (nextState != STEP_IDLE)
			setStep(nextState);
		
		nextState = draw();
		
		if (nextState == STEP_DONE) {
			nextState = STEP_IDLE;
			// Clearing both hints keeps the tutorial's soft-key labels from staying on the canvas
			// after it closes.
			canvas.setHints("", "");
			return GameCanvas.STATE_SCREEN;
		}
		
		return GameCanvas.STATE_NONE;
	}

}
