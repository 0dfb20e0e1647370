package com.fennorex.board.scripting

/**
 * A board function that needs no main thread, so it never waits for a server tick.
 */
abstract class AsyncFunction : BoardFunction(true)
