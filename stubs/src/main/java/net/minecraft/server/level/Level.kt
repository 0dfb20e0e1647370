// Stand-in for Minecraft's net.minecraft.server.level (1.17+): a server world and a connected player.
package net.minecraft.server.level

import com.mojang.authlib.GameProfile
import net.minecraft.network.NetworkManager
import net.minecraft.server.network.PlayerConnection
import net.minecraft.world.level.World

class WorldServer(name: String) : World(name)

/** A player: [b] is its connection; the profile is read under each version's name. */
class EntityPlayer(val profile: GameProfile) {
    @JvmField var b = PlayerConnection(NetworkManager(profile.name))

    fun fp() = profile
    fun fq() = profile
    fun fy() = profile
    fun fz() = profile
    fun fD() = profile
}
