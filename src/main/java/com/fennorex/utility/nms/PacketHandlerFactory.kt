/*
 * Creates the per-player PacketHandler that matches the running server version, by reading
 * Version.getCurrentVersion() on each call and constructing the implementation class from the
 * package named after that version. Each version constant maps to exactly one implementation
 * package. The three oldest versions, v1_8_R3 through v1_10_R1, also receive the bungeeFreezeFix
 * flag, while every later version takes only the player and plugin. Creation failures are reported
 * on the console and turned into a null result, which callers have to check.
 */
package com.fennorex.utility.nms

import com.fennorex.utility.Version
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin

/**
 * Holds the plugin and freeze-fix setting shared by every handler it builds, and keeps no
 * per-player state of its own.
 */
class PacketHandlerFactory(
    private val plugin: JavaPlugin,
    private val bungeeFreezeFix: Boolean
) {
    /**
     * Returns a newly built handler on each call, never a cached one. Only Exception subclasses
     * are caught, so an Error thrown while loading or building the version class reaches the
     * caller.
     */
    fun generateHandler(player: Player): PacketHandler? {
        return try {
            val version = Version.getCurrentVersion()
            when (version) {
                Version.v1_8_R3 -> {
                    com.fennorex.utility.nms.v1_8_R3.PacketHandlerImplementation(
                        player,
                        plugin,
                        bungeeFreezeFix
                    )
                }
                Version.v1_9_R2 -> {
                    com.fennorex.utility.nms.v1_9_R2.PacketHandlerImplementation(
                        player,
                        plugin,
                        bungeeFreezeFix
                    )
                }
                Version.v1_10_R1 -> {
                    com.fennorex.utility.nms.v1_10_R1.PacketHandlerImplementation(
                        player,
                        plugin,
                        bungeeFreezeFix
                    )
                }
                // From this version on the constructors take no bungeeFreezeFix argument, so the
                // setting has no effect here.
                Version.v1_11_R1 -> {
                    com.fennorex.utility.nms.v1_11_R1.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_12_R1 -> {
                    com.fennorex.utility.nms.v1_12_R1.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_13_R2 -> {
                    com.fennorex.utility.nms.v1_13_R2.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_14_R1 -> {
                    com.fennorex.utility.nms.v1_14_R1.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_15_R1 -> {
                    com.fennorex.utility.nms.v1_15_R1.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_16_R1 -> {
                    com.fennorex.utility.nms.v1_16_R1.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_16_R2 -> {
                    com.fennorex.utility.nms.v1_16_R2.PacketHandlerImplementation(
                        player,
                        plugin
                    )
                }
                Version.v1_16_R3 -> {
                    com.fennorex.utility.nms.v1_16_R3.PacketHandlerImplementation(player, plugin)
                }
                Version.v1_17_R1 -> {
                    com.fennorex.utility.nms.v1_17_R1.PacketHandlerImplementation(player, plugin)
                }
                Version.v1_18_R1 -> {
                    com.fennorex.utility.nms.v1_18_R1.PacketHandlerImplementation(player, plugin)
                }
                Version.v1_18_R2 -> {
                    com.fennorex.utility.nms.v1_18_R2.PacketHandlerImplementation(player, plugin)
                }
                Version.v1_19_R1 -> {
                    com.fennorex.utility.nms.v1_19_R1.PacketHandlerImplementation(player, plugin)
                }
                // v1_19_R1_1 is a constant of its own with its own package, matched separately
                // from v1_19_R1.
                Version.v1_19_R1_1 -> {
                    com.fennorex.utility.nms.v1_19_R1_1.PacketHandlerImplementation(player, plugin)
                }
                Version.v1_19_R2 -> {
                    com.fennorex.utility.nms.v1_19_R2.PacketHandlerImplementation(player, plugin)
                }
            }
        } catch (e: Exception) {
            // The stack trace goes to standard error and the caller gets null instead of a
            // handler.
            e.printStackTrace()
            null
        }

    }

}
