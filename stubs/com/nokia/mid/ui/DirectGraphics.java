// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the call the game
// makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * manipulation is 0, FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) or a counter-clockwise
     * rotation of 90, 180 or 270 degrees.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
