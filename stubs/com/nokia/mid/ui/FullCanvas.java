// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what Board calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

    /**
     * addCommand is allowed here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
