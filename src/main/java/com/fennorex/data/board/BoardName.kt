package com.fennorex.data.board

import com.fennorex.FennoRex

/**
 * The name of a board: its file name without ".yml".
 */
class BoardName(override val name: String, val plugin: FennoRex) : Name
