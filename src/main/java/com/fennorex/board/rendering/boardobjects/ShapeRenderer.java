/*
 * A plain 128 by 128 object that draws a filled ellipse inscribed in its bounds with whatever
 * paint the given graphics context holds. It has no frame and never reports a change.
 */
package com.fennorex.board.rendering.boardobjects;

import com.fennorex.board.rendering.BoardObject;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

@SuppressWarnings("unused")
public class ShapeRenderer extends BoardObject {

    public ShapeRenderer() {
        setWidth(128);
        setHeight(128);
    }

    @Override
    protected boolean isChanged() {
        return false;
    }


    @Override
    public void initialize() {

    }

    public void renderOnImage(Graphics2D graphics2D) {
        final Ellipse2D.Double circle = new Ellipse2D.Double(getX(), getY(), getWidth(), getHeight());
        graphics2D.fill(circle);
    }

    @Override
    public byte[] getNextFrame() {
        return null;
    }
}
