package com.fennorex.utility

/**
 * Registered by other plug-ins through FennoRex.registerBoardLoadListener.
 */
fun interface BoardLoadListener {
    fun onBoardLoadStart()
}
