/*
 * Asks the BungeeCord proxy to move the view's player to the server named by "server".
 */
package com.fennorex.board.scripting.functions

import com.google.common.io.ByteStreams
import com.fennorex.board.scripting.BoardFunction

class SwitchServerFunction : BoardFunction() {

    override fun execute() {
        val player = boardView.individualPlayer?.player ?: return
        val server = getString("server") ?: return
        // The payload is the "Connect" subcommand followed by the server name, both written as UTF
        // strings.
        val out = ByteStreams.newDataOutput()
        out.writeUTF("Connect")
        out.writeUTF(server)
        player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray())
    }
}
