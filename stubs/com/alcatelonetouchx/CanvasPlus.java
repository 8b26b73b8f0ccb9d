// Stand-in for the handset's CanvasPlus canvas layer, which no registry serves: only the members
// this game calls. It hands the host's key presses and releases on, key codes unchanged.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas
{
    protected void keyPressed(int keyCode)
    {
        keyPressee(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        keyReleasee(keyCode);
    }

    public abstract void keyPressee(int keyCode);

    public abstract void keyReleasee(int keyCode);
}
