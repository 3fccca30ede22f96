package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {
	
	public static GameCanvas game;
	public static Display display;
	public static iApp instance;
	public static int screenWidth, screenHeight;
	public static int startCount=0;

	public void startApp() throws MIDletStateChangeException {
		// The first start builds and launches the canvas. Later starts, after a pause, only show
		// it again.
		if(startCount==0){
		
			new GameCanvas(this).startThread();
			startCount++;
		}else{
			showGame();
		}
	}

	public void pauseApp() {
	
	}
	
	/**
	 * destroy application for MIDlet
	 * 
	 * @param b
	 *            * is it emergency
	 */
	public void destroyApp(boolean b) {
		// Expects game to be set before the MIDlet is destroyed.
		if(game.soundPlayer!=null)
		{
			game.soundPlayer.stopPlayback();
			game.soundPlayer.close();
			game.soundPlayer=null;
		}
	}

	/**
	 * exit and destroy the MIDlet
	 */
	public static void exit() {
		// Music is released before notifyDestroyed. Clearing instance afterwards means exit can
		// run only once.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * create objects and initialize the display
	 */
	public void init() {
		instance = this;

		
		game = new GameCanvas();
		
		
		// inintialize display object for this MIDlet
		display = Display.getDisplay(this);


	}

	/**
	 * shows the game canvas
	 */
	public void showGame() throws MIDletStateChangeException {
		display.setCurrent(game);
	}
	
	/**
	 * runs init again
	 */
	public void reinitialize() {
		init();

	}


	/**
	 * shows the game
	 */
	public void resumeGame() throws MIDletStateChangeException {
		showGame();
	}

}
