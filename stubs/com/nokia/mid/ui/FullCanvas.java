/*
 * Stand-in for the Nokia UI API, which no registry serves: a Canvas that is in
 * full-screen mode from its construction, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas declares key constants such as KEY_SOFTKEY1; this stub declares none.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

}
