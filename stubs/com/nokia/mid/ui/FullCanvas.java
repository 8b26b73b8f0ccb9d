// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a canvas that takes the
// whole screen, here through MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import com.alcatelonetouchx.CanvasPlus;

public abstract class FullCanvas extends CanvasPlus
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
