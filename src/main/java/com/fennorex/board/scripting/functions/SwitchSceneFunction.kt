/*
 * Changes the scene shown on this board view or, when "remoteboard" is set, on a view of another
 * board found by name. With no "scene" setting, the scene becomes an empty string.
 */
package com.fennorex.board.scripting.functions

import com.fennorex.board.scripting.AsyncFunction
import java.util.Locale

class SwitchSceneFunction : AsyncFunction() {
    override fun execute() {
        val remoteBoard = getBoolean("remoteboard")
        val remoteBoardName = getString("remoteboardname")
        val remoteDisplayName = getString("remotedisplayname", "default")
        val remoteSceneName = getString("scene", "")

        if (remoteBoard) when (val remoteBoardData = remoteBoardName?.let { plugin.boardDataProvider.getBoard(it) }) {
            null -> return
            else -> {
                // A board that is not global needs a per-player view, so without an individual
                // player there is nothing to switch.
                if (remoteBoardData.boardProperties.global || boardView.individualPlayer != null) {
                    // The display name is lowercased before lookup, so "Default" finds "default";
                    // an unknown display ends the call.
                    val remoteDisplay = remoteBoardData.boardDisplays[remoteDisplayName.lowercase(Locale.ROOT)] ?: return
                    val remoteView = remoteBoardData.getBoardView(boardView.individualPlayer, remoteDisplay)
                    remoteView.boardScene = remoteSceneName
                } else return
            }
        }
        else boardView.boardScene = remoteSceneName
    }
}
