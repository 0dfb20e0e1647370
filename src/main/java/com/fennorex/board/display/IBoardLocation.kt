/*
 * Describes where a board sits, its size in frames and pixels, and its spatial queries about
 * players. BoardDisplay delegates each member to a BoardLocation, and BoardDisplayManager rejects
 * a new display whose location overlaps a loaded one.
 */
package com.fennorex.board.display

import com.fennorex.board.BoardPoint
import com.fennorex.data.player.PlayerData

interface IBoardLocation {

    fun getFirstLocation(): ILocation

    fun getSecondLocation(): ILocation

    val center: ILocation

    val direction: IDirection

    val down: IDirection

    val right: IDirection

    val distance: Double

    val invisible: Boolean

    val glow: Boolean

    val frameRotation: Int

    val width: Int

    val height: Int

    /**
     * BoardDisplay sends an image only if its byte size equals pixelWidth times pixelHeight, and
     * crops each frame's part using pixelWidth as the row length.
     */
    val pixelWidth: Int

    val pixelHeight: Int

    val boardFrames: Array<IBoardFrame>

    fun overlaps(otherLocation: IBoardLocation): Boolean

    /**
     * BoardDisplay calls this every tick to decide which players get frames spawned or removed.
     */
    fun getPlayersInDistance(players: Collection<PlayerData>): List<PlayerData>

    fun distanceFromPlayerOnAxis(playerData: PlayerData): Double?

    fun getBoardPoint(playerData: PlayerData): BoardPoint?

}
