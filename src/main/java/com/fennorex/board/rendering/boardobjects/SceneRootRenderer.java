/*
 * Root object of a scene that reports the scene's canvas size as its own, sits at the origin and
 * never reports a change or produces a frame of its own. Its hover position comes from the board
 * view, so objects under it see canvas coordinates directly.
 */
package com.fennorex.board.rendering.boardobjects;

import com.fennorex.board.BoardPoint;
import com.fennorex.board.rendering.BoardObject;
import com.fennorex.board.rendering.scenes.BoardScene;
import org.jetbrains.annotations.NotNull;

/**
 * Manages the canvas rendering of the scene's children objects.
 */
@SuppressWarnings("unused")
public class SceneRootRenderer extends BoardObject {
    private final BoardScene scene;

    public SceneRootRenderer(BoardScene scene) {
        this.scene = scene;
    }

    public void initialize() {}

    @Override
    protected boolean isChanged() {
        return false;
    }

    @Override
    public int getWidth() {
        return scene.getCanvasWidth();
    }

    @Override
    public int getHeight() {
        return scene.getCanvasHeight();
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public byte[] getNextFrame() {
        return null;
    }

    @Override
    public @NotNull BoardScene getBoardScene() {
        return scene;
    }

    @Override
    public BoardPoint getHoverPosition() {
        return getBoardView().getHoverPosition();
    }
}
