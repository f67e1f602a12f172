package tortenia.mummy;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Each test starts Mummy in MicroEmulator without a display and presses the default device's keys.
 */
public class MummyTest {

	static final byte WELCOME = 4;

	static Mummy midlet;
	GameCanvas game;

	@Before
	public void launch() throws Exception {
		Mummy last = midlet;
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "tortenia.mummy.Mummy"});
		midlet = (Mummy)waitFor(() -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() instanceof Mummy ? MIDletBridge.getCurrentMIDlet() : null);
		game = (GameCanvas)waitFor(() -> Display.getDisplay(midlet).getCurrent());
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	byte status() throws Exception {
		return (Byte)field(game, "status");
	}

	/* J1 */
	@Test
	public void launchShowsTheCanvasAndResumeShowsItAgain() throws Exception {
		assertEquals(WELCOME, status());
		assertEquals(176, game.getWidth());
		assertEquals(220, game.getHeight());
		Display.getDisplay(midlet).setCurrent(new Form("other"));
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != game);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		waitFor(() -> Display.getDisplay(midlet).getCurrent() == game);
	}
}
