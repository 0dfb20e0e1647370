// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.WorldMap (1.17+): a map's colour patch.
package net.minecraft.world.level.saveddata.maps

class WorldMap {
    /** A patch of map colours: [width] x [height] bytes, row by row, placed at [x], [y] of the 128 x 128 map. */
    class b(val x: Int, val y: Int, val width: Int, val height: Int, val colors: ByteArray)
}
