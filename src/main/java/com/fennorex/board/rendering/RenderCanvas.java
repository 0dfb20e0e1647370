package com.fennorex.board.rendering;

/**
 * Canvas frames are one byte per pixel in row-major order at the object's width. A zero byte is
 * transparent. Each frame is placed at the object's x and y within the canvas width and height.
 */
public interface RenderCanvas {
    /**
     * Returns the width of the canvas that the object renders immediate components on. Usually not the same as the width
     * of the object, usually used to allow for a larger canvas so not everything has to be rendered. Used for positioning
     * immediate components.
     */
    public int getCanvasWidth();
    /**
     * Returns the height of the canvas that the object renders immediate components on. Usually not the same as the height
     * of the object, usually used to allow for a larger canvas so not everything has to be rendered. Used for positioning
     * immediate components.
     */
    public int getCanvasHeight();
    /**
     * Draws the rendered frame of the BoardObject onto the canvas. Different BoardObjects can define their own methods for
     * drawing on the canvas, so this interface can be implemented by different canvases.
     */
    public void drawOnImage(byte[] imageBytes, BoardObject object);
}
