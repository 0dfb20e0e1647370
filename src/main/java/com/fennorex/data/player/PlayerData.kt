/*
 * Holds per-player editing state: two corner selections, four boolean process flags and the
 * player's packet handler. clear() marks the data cleared, detaches the player from every board
 * and removes both selections.
 */
package com.fennorex.data.player

import com.fennorex.FennoRex
import com.fennorex.utility.nms.PacketHandler
import org.bukkit.Location
import org.bukkit.entity.Player
import java.util.concurrent.atomic.AtomicBoolean

class PlayerData(val plugin: FennoRex, val player: Player) {

    var firstSelection: Selection? = null
    var secondSelection: Selection? = null
    val packetHandler: PacketHandler = plugin.packetHandlerProvider.getHandler(player)
    var inDeletionProcess: Boolean = false
    var inNameProcess: Boolean = false
    var inResetProcess: Boolean = false
    var inCoordinatesProcess: Boolean = false
    private val cleared = AtomicBoolean(false)
    val isCleared get() = cleared.get()

    fun getEyeLocation(): Location {
        // Uses the direction from viveHandler when it is not null, otherwise the player's normal
        // eye location.
        return plugin.viveHandler.getDirection(player) ?: player.eyeLocation
    }

    fun clear() {
        cleared.set(true)
        plugin.boardDataProvider.boards.forEach { it.clearPlayer(this) }
        firstSelection?.removeSelection(this)
        secondSelection?.removeSelection(this)
    }
}
