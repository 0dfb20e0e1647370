// Stand-in for CraftBukkit's Main: starts the stand-in server (CraftServer v1_19_R2) with the stand-in Vault,
// PlaceholderAPI and NoteBlockAPI plug-ins and the plug-in jars given, then reads console lines from standard input:
//   join NAME [skin-png-url]        op NAME                      perm NAME NODE
//   tp NAME [WORLD] x y z yaw pitch give NAME MATERIAL [N]       money NAME AMOUNT
//   place NAME x y z                break NAME x y z             swing NAME         rightclick NAME
//   slot NAME N                     NAME /command ...            tab NAME /command ...
//   console COMMAND ...             vr NAME x y z yaw pitch      (the VR controller's aim, as player metadata)
//   foreignmap NAME ID              (another plug-in's map packet)  respawn NAME
//   pluginmessage NAME CHANNEL ARG... (from the proxy; numbers are written as ints, the rest as UTF strings)
//   wait TICKS                      maps NAME DIR                quit NAME          stop
// Usage, from the server folder (plug-ins keep their data in plugins/NAME under it):
//   java -jar fennorex-stubs.jar [--without PLUGIN]... PLUGIN_JAR...
@file:JvmName("Main")

package org.bukkit.craftbukkit

import com.google.common.io.ByteStreams
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import net.minecraft.network.protocol.game.PacketPlayOutMap
import net.minecraft.network.protocol.game.PacketPlayOutRespawn
import net.minecraft.world.level.saveddata.maps.WorldMap
import net.milkbowl.vault.economy.Economy
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.BlockFace
import org.bukkit.craftbukkit.v1_19_R2.CraftServer
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.player.PlayerAnimationEvent
import org.bukkit.event.player.PlayerAnimationType
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerItemHeldEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.map.MapPalette
import org.bukkit.metadata.FixedMetadataValue
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.util.Vector

val builtIns = mapOf(
    "Vault" to "net.milkbowl.vault.Vault",
    "PlaceholderAPI" to "me.clip.placeholderapi.PlaceholderAPIPlugin",
    "NoteBlockAPI" to "com.xxmicloxx.NoteBlockAPI.NoteBlockAPI",
)

/** Loads the stand-in plug-ins, except those named in [without]. */
fun loadBuiltIns(server: CraftServer, without: Set<String>) = builtIns.filterKeys { it !in without }.forEach { (name, main) ->
    server.loadPlugin(PluginDescriptionFile("name: $name\nmain: $main\nversion: stand-in"))
}

fun main(args: Array<String>) {
    val jars = ArrayList<File>()
    val without = HashSet<String>()
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--without" -> without.add(args[++i])
            else -> jars.add(File(args[i]).absoluteFile)
        }
        i++
    }
    val server = CraftServer()
    loadBuiltIns(server, without)
    jars.forEach { server.loadPlugin(it) }
    server.enablePlugins()
    val console = Console(server)
    generateSequence(::readLine).map { it.trimStart() }.filter { it.isNotBlank() && !it.startsWith("#") }.forEach { typed ->
        // The rest of a tab line stays as typed: a trailing space asks for the completions of an empty argument.
        val tab = typed.startsWith("tab ")
        val line = if (tab) typed else typed.trimEnd()
        println("> $line")
        if (line == "stop") {
            server.shutdown()
            exitProcess(0)
        }
        try {
            console.run(line.split(Regex("\\s+"), if (tab) 3 else 0))
        } catch (e: Exception) {
            println("[Server] cannot run '$line': $e")
        }
    }
    server.shutdown()
    // As a real server, the process ends even while plug-ins' own threads are left running.
    exitProcess(0)
}

class Console(private val server: CraftServer) {
    private fun player(name: String) = server.getPlayerExact(name) as CraftPlayer? ?: error("$name is not online")

    fun run(words: List<String>) {
        val command = words[0]
        if (command == "wait") return server.waitTicks(words[1].toLong())
        if (command == "join") return server.join(words[1], words.getOrNull(2)).let {}
        server.sync {
            if (words.size > 1 && words[1].startsWith("/")) {
                val player = player(words[0])
                val line = words.drop(1).joinToString(" ").substring(1)
                server.dispatchCommand(player, line)
                return@sync
            }
            val player by lazy { player(words[1]) }
            val numbers by lazy { words.drop(2).map { it.toDouble() } }
            when (command) {
                "op" -> player.op = true
                "perm" -> player.permissions.add(words[2])
                "tp" -> teleport(player, words.drop(2))
                "give" -> player.inventory.addItem(ItemStack(Material.matchMaterial(words[2]) ?: error("no material ${words[2]}"), words.getOrNull(3)?.toInt() ?: 1))
                "money" -> server.servicesManager.load(Economy::class.java)!!.depositPlayer(player, words[2].toDouble())
                "place" -> place(player, numbers)
                "break" -> {
                    val block = player.world.getBlockAt(numbers[0].toInt(), numbers[1].toInt(), numbers[2].toInt())
                    val event = BlockBreakEvent(block, player)
                    server.pluginManager.callEvent(event)
                    if (!event.isCancelled) block.type = Material.AIR
                }
                "swing" -> {
                    server.pluginManager.callEvent(PlayerInteractEvent(player, Action.LEFT_CLICK_AIR, player.inventory.itemInMainHand, null, BlockFace.SELF))
                    server.pluginManager.callEvent(PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING))
                }
                "rightclick" -> server.pluginManager.callEvent(PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.inventory.itemInMainHand, null, BlockFace.SELF))
                "slot" -> {
                    val event = PlayerItemHeldEvent(player, player.inventory.heldItemSlot, words[2].toInt())
                    server.pluginManager.callEvent(event)
                    if (!event.isCancelled) player.inventory.heldItemSlot = words[2].toInt()
                }
                "tab" -> println("[to ${player.name}] completions: ${server.tabComplete(player, words.drop(2).joinToString(" ").removePrefix("/"))}")
                "console" -> server.dispatchCommand(server.consoleSender, words.drop(1).joinToString(" "))
                "vr" -> {
                    val aim = Location(player.world, numbers[0], numbers[1], numbers[2], numbers[3].toFloat(), numbers[4].toFloat())
                    player.setMetadata("righthand.pos", FixedMetadataValue(null, aim))
                    player.setMetadata("righthand.dir", FixedMetadataValue(null, aim.direction))
                }
                "foreignmap" -> player.handle.b.b.send(PacketPlayOutMap(words[2].toInt(), 0, false, null, WorldMap.b(0, 0, 128, 128, ByteArray(128 * 128))))
                "respawn" -> player.handle.b.b.send(PacketPlayOutRespawn())
                "pluginmessage" -> {
                    val out = ByteStreams.newDataOutput()
                    words.drop(3).forEach { word -> word.toIntOrNull()?.let(out::writeInt) ?: out.writeUTF(word) }
                    server.messenger.dispatchIncomingMessage(player, words[2], out.toByteArray())
                }
                "maps" -> writeMaps(player, File(words[2]))
                "quit" -> server.quit(player)
                else -> println("[Server] unknown console line; see the top of org.bukkit.craftbukkit.Main")
            }
        }
    }

    private fun teleport(player: CraftPlayer, args: List<String>) {
        val world = if (args.size == 6) server.getWorld(args[0]) ?: error("no world ${args[0]}") else player.world
        val n = args.takeLast(5).map { it.toDouble() }
        val from = player.world
        player.teleport(Location(world, n[0], n[1], n[2], n[3].toFloat(), n[4].toFloat()))
        if (from != world) server.pluginManager.callEvent(PlayerChangedWorldEvent(player, from))
    }

    private fun place(player: CraftPlayer, n: List<Double>) {
        val block = player.world.getBlockAt(n[0].toInt(), n[1].toInt(), n[2].toInt())
        val item = player.inventory.itemInMainHand
        if (!item.type.isBlock || item.type == Material.AIR) return println("[Server] ${player.name} holds no block to place")
        val event = BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), item, player)
        server.pluginManager.callEvent(event)
        if (!event.isCancelled) block.type = item.type
    }

    /** Writes one PNG per wall, floor or ceiling of item frames the player was sent, each frame showing its map. */
    private fun writeMaps(player: CraftPlayer, dir: File) {
        dir.mkdirs()
        val network = player.handle.b.b
        val walls = synchronized(network) { network.frames.values.filter { it.mapId != null }.groupBy { f ->
            val plane = when (f.facing.label) { "NORTH", "SOUTH" -> f.block.z; "EAST", "WEST" -> f.block.x; else -> f.block.y }
            f.facing.label to plane
        } }
        for ((key, frames) in walls) {
            // Columns run left to right as a player facing the wall sees them (a floor from above with north at the top, a
            // ceiling from below with south at the top); rows run top down.
            fun column(f: net.minecraft.network.NetworkManager.Frame) = when (key.first) {
                "SOUTH" -> f.block.x; "NORTH" -> -f.block.x; "EAST" -> -f.block.z; "WEST" -> f.block.z; else -> f.block.x
            }
            fun row(f: net.minecraft.network.NetworkManager.Frame) = when (key.first) { "UP" -> f.block.z; "DOWN" -> -f.block.z; else -> -f.block.y }
            val left = frames.minOf(::column)
            val top = frames.minOf(::row)
            val image = BufferedImage((frames.maxOf(::column) - left + 1) * 128, (frames.maxOf(::row) - top + 1) * 128, BufferedImage.TYPE_INT_ARGB)
            for (frame in frames) {
                val pixels = synchronized(network) { network.maps[frame.mapId]?.clone() } ?: continue
                for (p in pixels.indices) {
                    // As the client, each map is turned a quarter clockwise per rotation step, as seen from the front.
                    var x = p % 128
                    var y = p / 128
                    repeat(frame.rotation % 4) { x = (127 - y).also { y = x } }
                    image.setRGB((column(frame) - left) * 128 + x, (row(frame) - top) * 128 + y, MapPalette.getColor(pixels[p]).rgb)
                }
            }
            val file = File(dir, "${key.first.lowercase()}-${key.second}-${frames.minOf { it.block.x }}_${frames.maxOf { it.block.y }}_${frames.minOf { it.block.z }}.png")
            ImageIO.write(image, "png", file)
            println("[Server] wrote ${file.path}")
        }
    }
}
