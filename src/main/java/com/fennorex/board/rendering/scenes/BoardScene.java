/*
 * Keeps the named objects of one scene in insertion order, draws them into a byte canvas sized
 * from the board display's pixel width and height, and hands interactions to them. getImage
 * redraws only when some top-level object reports a change or a redraw was requested. Otherwise it
 * returns null, so callers can skip sending. Each redraw allocates a fresh canvas that the objects
 * fill by calling back into drawOnImage. setEnteredState passes scene entry and exit to every
 * top-level object and forces the next redraw.
 */
package com.fennorex.board.rendering.scenes;

import com.fennorex.board.interaction.BoardInteraction;
import com.fennorex.board.rendering.BoardObject;
import com.fennorex.board.rendering.RenderCanvas;
import com.fennorex.data.player.BoardView;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;

public class BoardScene implements RenderCanvas {

    /**
     * Insertion order is both the draw order, with later objects painted over earlier ones, and
     * the order in which interact offers an interaction.
     */
    protected final LinkedHashMap<String, BoardObject> boardObjects = new LinkedHashMap<>();

    private byte[] image = null;

    // A new scene is entered when first shown, so its objects get onSceneEnter then too.
    private boolean entered = false;
    private boolean recentlyChanged = false;

    private final int width;
    private final int height;

    public BoardScene(BoardView boardView) {
       this.width = boardView.getBoardDisplay().getPixelWidth();
       this.height = boardView.getBoardDisplay().getPixelHeight();
    }

    @Override
    public int getCanvasWidth() {
        return width;
    }

    @Override
    public int getCanvasHeight() {
        return height;
    }

    public void addObjects(LinkedHashMap<String, BoardObject> objects) {
        boardObjects.putAll(objects);
    }

    /**
     * Stops at the first object whose interact returns true, so later objects never see a handled
     * interaction.
     */
    public void interact(BoardInteraction interaction) {
        for (BoardObject boardObject : boardObjects.values()) {
            if (boardObject.interact(interaction)) return;
        }
    }

    @Nullable
    public BoardObject getObject(String name) {
        if (name == null) return null;
        for (String key : boardObjects.keySet()) {
            if (key.equalsIgnoreCase(name)) return boardObjects.get(key);
            BoardObject childObject = getObject(name, boardObjects.get(key));
            if (childObject != null) return childObject;
        }
        return null;
    }

    private BoardObject getObject(String name, BoardObject parentObject) {
        for (String key : parentObject.getChildren().keySet()) {
            if (key.equalsIgnoreCase(name))
                return parentObject.getChildren().get(key);
            BoardObject childObject = getObject(name, parentObject.getChildren().get(key));
            if (childObject != null) return childObject;
        }
        return null;
    }

    public byte[] getImage() {

        boolean toUpdate = false;

        for (BoardObject renderObject : boardObjects.values()) {
            if (renderObject.hasChanged()) {
                toUpdate = true;
            }
        }

        // Short-circuits: when an object changed, checkChange is not called, and a pending redraw
        // request stays set for the next call.
        toUpdate = toUpdate || checkChange();

        if (!toUpdate) return null;

        image = new byte[getCanvasWidth() * getCanvasHeight()];

        for (BoardObject boardObject : boardObjects.values()) {
            boardObject.renderObject(this);
        }

        return image;
    }

    @Override
    public void drawOnImage(byte[] frame, BoardObject object) {
        if (frame != null) {
            int width = object.getWidth();
            int height = object.getHeight();
            int x = object.getX();
            int y = object.getY();

            int canvasWidth = getCanvasWidth();
            int canvasHeight = getCanvasHeight();

            // Clipping example: x = -3 and width 10 on a canvas 128 wide give minX 3 and maxX 10,
            // so frame columns 3 to 9 land on canvas columns 0 to 6.
            int minX = Math.max(0, -x);
            int minY = Math.max(0, -y);

            int maxX = Math.min(width, canvasWidth - x);
            int maxY = Math.min(height, canvasHeight - y);

            for (int xLoc = minX; xLoc < maxX; xLoc++) {
                for (int yLoc = minY; yLoc < maxY; yLoc++) {

                    // The frame is row-major with the object's own width; a 0 byte is left undrawn
                    // so lower objects show through.
                    byte color = frame[yLoc * width + xLoc];
                    if (color != 0) image[(y + yLoc) * canvasWidth + xLoc + x] = color;
                }
            }
        }
    }

    protected boolean checkChange() {
        if (recentlyChanged) {
            recentlyChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Forces the next getImage to redraw, as for players who come into range of a shared view.
     */
    public void redraw() {
        recentlyChanged = true;
    }

    public void setEnteredState(boolean enteredState) {
        if (entered != enteredState) {
            entered = enteredState;
            recentlyChanged = true;
            for (BoardObject boardObject : boardObjects.values()) {
                if (enteredState) boardObject.enter();
                else boardObject.exit();
            }
        }
    }

    public boolean isEntered() {
        return entered;
    }
}
