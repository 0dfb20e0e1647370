/*
 * A scrollable viewport that renders its children onto a larger inner byte canvas and copies out
 * the window at the current scroll offsets. initialize reads sizes and scroll settings, then
 * reparents every child under a root object sized to the inner canvas, so children position
 * themselves against that canvas. renderObject allocates the canvas, lets each child draw into it
 * through drawOnImage, then crops the viewport. Hover points and interactions are translated from
 * parent coordinates into inner-canvas coordinates by subtracting the pane's position and adding
 * the scroll offsets.
 */
package com.fennorex.board.rendering.boardobjects;

import com.fennorex.board.BoardPoint;
import com.fennorex.board.interaction.BoardInteraction;
import com.fennorex.board.interaction.BoardInteractionType;
import com.fennorex.board.rendering.BoardObject;
import com.fennorex.board.rendering.RenderCanvas;
import org.jetbrains.annotations.NotNull;

public class ScrollPaneRenderer extends BoardObject implements RenderCanvas {

    private int scrollXOffset = 0;
    private int scrollYOffset = 0;
    private int scrollInnerWidth = 512;
    private int scrollInnerHeight = 512;
    /**
     * Starts true so the first isChanged call reports a change; each scroll sets it again.
     */
    private boolean moved = true;
    /**
     * Inner canvas buffer, row-major with stride scrollInnerWidth; it only exists once
     * renderObject has run.
     */
    private byte[] image = null;
    private boolean mouseScroll = true;
    private boolean mouseScrollVertical = false;
    private int mouseScrollAmount = 128;

    public void initialize() {
        scrollXOffset = getInt("scrollxoffset", scrollXOffset);
        scrollYOffset = getInt("scrollyoffset", scrollYOffset);
        // With no configured value, the inner canvas defaults to three times the pane size, e.g. a
        // 128-wide pane scrolls over 384 columns.
        scrollInnerWidth = getInt("scrollinnerwidth", getWidth() * 3);
        scrollInnerHeight = getInt("scrollinnerheight", getHeight() * 3);
        mouseScroll = getBoolean("mousescroll", mouseScroll);
        mouseScrollVertical = getBoolean("mousescrollvertical", mouseScrollVertical);
        mouseScrollAmount = getInt("mousescrollamount", mouseScrollAmount);

        // Reports the inner size instead of the scene canvas size, so children lay out and clip
        // against the scrollable area.
        BoardObject parentObject = new SceneRootRenderer(getBoardScene()) {
            @Override
            public BoardPoint getHoverPosition() {
                return getParent().getHoverPosition();
            }

            @Override
            public int getWidth() {
                return scrollInnerWidth;
            }

            @Override
            public int getHeight() {
                return scrollInnerHeight;
            }
        };

        parentObject.inheritFromParent(this);

        for (BoardObject boardObject: getChildren().values()) {
            boardObject.setParent(parentObject);
        }
    }

    @Override
    public void renderObject(@NotNull RenderCanvas canvas) {
        if (!hasPermission() || !getEnabled()) {
            return;
        }
        if (getInvisible()) {
            return;
        }

        // A fresh zeroed buffer on each render, so nothing from the previous scroll position
        // survives; zero counts as transparent in drawOnImage.
        image = new byte[scrollInnerWidth * scrollInnerHeight];
        for (BoardObject boardObject: getChildren().values()) {
            boardObject.renderObject(this);
        }
        // Reads stay in range only while offset plus viewport size does not exceed the inner size,
        // which the add*Offset methods keep true.
        byte[] cutImage = new byte[getWidth() * getHeight()];
        for (int x = 0; x < getWidth(); x++) {
            for (int y = 0; y < getHeight(); y++) {
                cutImage[x + y * getWidth()] = image[(x + scrollXOffset) + (y + scrollYOffset) * scrollInnerWidth];
            }
        }
        canvas.drawOnImage(cutImage, this);
    }

    public BoardPoint getHoverPosition() {
        final BoardPoint hoverPosition = getParent().getHoverPosition();
        if (!inBounds(hoverPosition)) {
            return null;
        }

        // For example, a hover at x 70 on a pane placed at x 50 with offset 200 maps to inner x
        // 220.
        double hoverX = hoverPosition.getX() - getX() + scrollXOffset;
        double hoverY = hoverPosition.getY() - getY() + scrollYOffset;

        return new BoardPoint(hoverX, hoverY);
    }

    public boolean interact(BoardInteraction interaction) {
        if (!inBounds(interaction.getPoint())) {
            return false;
        }
        double interactionX = interaction.getPoint().getX();
        double interactionY = interaction.getPoint().getY();
        // Scroll events move the view instead of reaching children; if mouse scrolling is off they
        // fall through to return false.
        if (interaction.getInteractionType() == BoardInteractionType.SCROLL_UP ||
                interaction.getInteractionType() == BoardInteractionType.SCROLL_DOWN) {
            if (mouseScroll) {
                int scrollAmount = (interaction.getInteractionType() == BoardInteractionType.SCROLL_UP) ? mouseScrollAmount : -mouseScrollAmount;
                if (mouseScrollVertical) {
                    addScrollYOffset(scrollAmount);
                } else {
                    addScrollXOffset(scrollAmount);
                }
                return true;
            }
        } else {
            double adjustedX = interactionX - getX() + scrollXOffset;
            double adjustedY = interactionY - getY() + scrollYOffset;

            BoardInteraction newInteraction = new BoardInteraction(interaction.getInteractionType(),
                    new BoardPoint(adjustedX, adjustedY));

            // The first child that handles the translated interaction consumes it, so later
            // children in the map's order are not asked.
            for (BoardObject boardObject : getChildren().values()) {
                if (boardObject.interact(newInteraction)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getCanvasWidth() {
        return scrollInnerWidth;
    }

    @Override
    public int getCanvasHeight() {
        return scrollInnerHeight;
    }

    @Override
    public void drawOnImage(byte[] frame, BoardObject object) {
        // A child without a frame draws nothing.
        if (frame == null) {
            return;
        }

        int width = object.getWidth();
        int height = object.getHeight();
        int x = object.getX();
        int y = object.getY();

        int boardWidth = scrollInnerWidth;
        int boardHeight = scrollInnerHeight;

        // Clips to the inner canvas: an object at x -20 and 128 wide over a 384-wide canvas copies
        // its columns 20 to 127 onto canvas columns 0 to 107.
        int minX = Math.max(0, -x);
        int minY = Math.max(0, -y);
        int maxX = Math.min(width, boardWidth - x);
        int maxY = Math.min(height, boardHeight - y);

        for (int xLoc = minX; xLoc < maxX; xLoc++) {
            for (int yLoc = minY; yLoc < maxY; yLoc++) {
                // Frames are read row-major with the object's own width as stride.
                byte color = frame[yLoc * width + xLoc];
                // 0 is transparent
                if (color != 0) {
                    image[(y + yLoc) * boardWidth + xLoc + x] = color;
                }
            }
        }
    }

    @Override
    public byte[] getNextFrame() {
        return null;
    }

    @Override
    public boolean isChanged() {
        // Reports one change per move, clearing the flag so later checks return false until the
        // next scroll.
        if (moved) {
            moved = false;
            return true;
        }
        return false;
    }

    public void addScrollXOffset(int x) {
        // Wraps instead of clamping: with inner width 384 and pane width 128 the maximum is 256,
        // so 200 plus 128 gives 328 and resets to 0. Going below zero counts back from the far
        // edge, so 0 minus 128 gives 256, and 0 minus 50 gives 334, which is clamped to 256.
        scrollXOffset += x;
        if (scrollXOffset > scrollInnerWidth - getWidth()) {
            scrollXOffset = 0;
        }
        if (scrollXOffset < 0) {
            scrollXOffset = scrollInnerWidth + scrollXOffset;
            if (scrollXOffset > scrollInnerWidth - getWidth()) {
                scrollXOffset = scrollInnerWidth - getWidth();
            }
        }
        moved = true;
    }

    public void addScrollYOffset(int y) {
        // Same wrapping rule as the horizontal offset, using heights.
        scrollYOffset += y;
        if (scrollYOffset > scrollInnerHeight - getHeight()) {
            scrollYOffset = 0;
        }
        if (scrollYOffset < 0) {
            scrollYOffset = scrollInnerHeight + scrollYOffset;
            if (scrollYOffset > scrollInnerHeight - getHeight()) {
                scrollYOffset = scrollInnerHeight - getHeight();
            }
        }
        moved = true;
    }
}
