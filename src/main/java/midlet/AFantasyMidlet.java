/*
 * Entry point of the MIDlet: it builds one GameManager bound to itself and starts it on the first
 * startApp call only.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameManager;

public class AFantasyMidlet extends MIDlet {
	
	private GameManager gameManager = new GameManager(this);
	/**
	 * Keeps the game from being started again when the platform calls startApp after a pause.
	 */
	private boolean started;
	
	public void destroyApp(boolean unconditional){}

	public void pauseApp() {}
	
	public void startApp() throws MIDletStateChangeException {
		if (!started) {
			gameManager.start();
			started = true;
		}
	}
	
	public void showDisplayable(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

}
