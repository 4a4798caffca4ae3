import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
* Main class for a MIDP MIDlet.
*/

public class vosMID extends MIDlet {
    GameCanvas gameCanvas;
    boolean firstStart = true;
    boolean paused = false;
    boolean resumed = false;
    public vosMID() {
    	gameCanvas = new GameCanvas(this);
        }

    /* Stops the game canvas. */

    protected void destroyApp(boolean unconditional) {
    	gameCanvas.stop();
        }

     public void exit() {
     	if(gameCanvas != null){
     		if(gameCanvas.sound != null)
     			gameCanvas.sound.stopAll();
     	}
         // notifyDestroyed does not make the platform call destroyApp, so the canvas is stopped
         // here first.
         destroyApp(false);
         notifyDestroyed();
         }


    protected void pauseApp() {
        	// This pairs with the showNotify call that startApp makes on resume instead of a
        	// second start.
        	gameCanvas.hideNotify();  
       }

   /*
   * startApp is called again on resume; only the first call starts the canvas.
   */    
     
    protected void startApp() {
    	Display display = Display.getDisplay(this);
    	display.setCurrent(gameCanvas);
    	resumed = false;
    	if (firstStart) {
    		gameCanvas.start();
    		firstStart = false;
            } else {
            	gameCanvas.showNotify();
                }
        }

    }
