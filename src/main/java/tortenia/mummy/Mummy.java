/*
 * MIDlet entry point that makes its one GameCanvas, built with this MIDlet, the current screen
 * each time startApp runs.
 */
package tortenia.mummy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mummy extends MIDlet {

	private Display display = Display.getDisplay(this);
	
	private GameCanvas game = new GameCanvas(this);
	
	public void startApp() {
		display.setCurrent(game);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
