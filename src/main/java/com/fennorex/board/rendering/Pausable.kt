package com.fennorex.board.rendering

/**
 * A board object whose playback the playback-state functions can pause and resume.
 */
interface Pausable {
    var pausedState: Boolean
}
