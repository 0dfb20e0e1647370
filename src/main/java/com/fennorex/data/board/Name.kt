package com.fennorex.data.board

/**
 * Something known by a name: a board or one of its displays.
 */
interface Name {
    val name: String
}
