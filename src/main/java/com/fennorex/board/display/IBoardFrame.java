package com.fennorex.board.display;

/**
 * One item frame of a board. Frames are used as map keys, so equal frames must be equal objects.
 */
public interface IBoardFrame {

    /**
     * The block the frame occupies, in front of the face it hangs on.
     */
    ILocation getLocation();

    IDirection getDirection();

    /**
     * Pixel offset of the frame's 128 by 128 part inside the board image.
     */
    int getX();

    int getY();

    boolean getGlow();

    boolean getInvisible();

    int getRotation();
}
