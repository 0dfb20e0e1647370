// Stand-in for CraftBukkit v1_19_R2's CraftPlayer, the running version: a player driven from the console. What the
// server does to the player is printed as "[to NAME] ...".
package org.bukkit.craftbukkit.v1_19_R2.entity

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import java.util.UUID
import net.minecraft.server.level.EntityPlayer
import org.bukkit.ChatColor
import org.bukkit.Location
import org.bukkit.Sound
import org.bukkit.craftbukkit.v1_19_R2.CraftServer
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.metadata.MetadataValue
import org.bukkit.plugin.Plugin

class CraftPlayer(private val server: CraftServer, private val name: String, private var location: Location, skinUrl: String?) :
    org.bukkit.entity.Player {
    private val uniqueId = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    val handle = EntityPlayer(GameProfile(uniqueId, name))
    private val inventory = object : PlayerInventory() {
        override fun addItem(vararg stacks: ItemStack) = super.addItem(*stacks).also { say("given ${stacks.joinToString()}") }
        override fun removeItem(vararg stacks: ItemStack) = super.removeItem(*stacks).also { say("taken ${stacks.joinToString()}") }
    }
    private val metadata = HashMap<String, MutableList<MetadataValue>>()
    val permissions = HashSet<String>()
    var op = false
    var online = true

    init {
        // The game's profile keeps the skin as a base64 JSON "textures" property.
        if (skinUrl != null) {
            val json = "{\"profileId\":\"$uniqueId\",\"profileName\":\"$name\",\"textures\":{\"SKIN\":{\"url\":\"$skinUrl\"}}}"
            handle.profile.properties.put("textures", Property("textures", java.util.Base64.getEncoder().encodeToString(json.toByteArray())))
        }
    }

    private fun say(text: String) = println("[to $name] $text")

    override fun getName() = name
    override fun getDisplayName() = name
    override fun getUniqueId() = uniqueId
    override fun getEntityId() = handle.hashCode()
    override fun getPlayer() = this
    override fun isOnline() = online
    /**
     * Dead here only once offline; CraftBukkit goes by health, so an online player can be dead.
     */
    override fun isDead() = !online
    override fun remove() {}
    override fun getLocation() = location.clone()
    /**
     * The eye is a fixed 1.62 above the feet; CraftBukkit uses the current eye height, which is
     * lower while sneaking or swimming.
     */
    override fun getEyeLocation() = location.clone().add(0.0, 1.62, 0.0)
    /**
     * Always succeeds and fires no PlayerTeleportEvent; CraftBukkit fires one and returns false
     * when it is cancelled.
     */
    override fun teleport(location: Location): Boolean {
        this.location = location.clone()
        return true
    }

    override fun isOp() = op
    override fun hasPermission(name: String) = name in permissions || when (server.permissionDefault(name)) {
        "true" -> true
        "false" -> false
        "not op" -> !op
        else -> op
    }

    override fun sendMessage(message: String) = say(ChatColor.stripColor(message)!!)
    override fun getInventory() = inventory
    override fun openInventory(inventory: Inventory) = say("inventory opened: ${inventory.type}")
    override fun openWorkbench(location: Location?, force: Boolean) =
        Inventory(org.bukkit.event.inventory.InventoryType.WORKBENCH, 10, "Crafting").also { openInventory(it) }
    /**
     * Does nothing here; CraftBukkit resends the whole inventory to the client.
     */
    override fun updateInventory() {}
    override fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) = say("sound $sound volume $volume pitch $pitch")
    override fun playSound(location: Location, sound: String, volume: Float, pitch: Float) = say("sound $sound volume $volume pitch $pitch")
    override fun stopSound(sound: Sound) = say("sound stopped: $sound")
    override fun performCommand(command: String): Boolean {
        say("runs /$command")
        return server.dispatchCommand(this, command)
    }

    /** Plug-in messages go to the proxy; printed as the UTF strings they start with. */
    override fun sendPluginMessage(source: Plugin, channel: String, message: ByteArray) {
        val input = java.io.DataInputStream(message.inputStream())
        val parts = ArrayList<String>()
        try {
            while (input.available() > 0) parts.add(input.readUTF())
        } catch (e: java.io.IOException) {
            parts.add("(${input.available()} more bytes)")
        }
        say("plugin message $channel: ${parts.joinToString(" ")}")
    }

    override fun getMetadata(key: String): List<MetadataValue> = metadata[key]?.toList() ?: emptyList()
    override fun setMetadata(key: String, value: MetadataValue) {
        metadata.getOrPut(key) { ArrayList() }.apply { removeIf { it.owningPlugin == value.owningPlugin }; add(value) }
    }

    override fun removeMetadata(key: String, owningPlugin: Plugin) { metadata[key]?.removeIf { it.owningPlugin == owningPlugin } }

    override fun equals(other: Any?) = other is CraftPlayer && other.uniqueId == uniqueId
    override fun hashCode() = uniqueId.hashCode()
    override fun toString() = "CraftPlayer{name=$name}"
}
