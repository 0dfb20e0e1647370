// Stand-in for the Vault plug-in: registers an in-memory Economy with the services manager.
package net.milkbowl.vault

import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.ServicePriority
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Vault : JavaPlugin() {
    override fun onEnable() {
        server.servicesManager.register(Economy::class.java, MemoryEconomy(), this, ServicePriority.Normal)
    }
}

/** Balances per player, starting at 0; a withdrawal larger than the balance fails and changes nothing. */
class MemoryEconomy : Economy {
    private val balances = ConcurrentHashMap<UUID, Double>()

    override fun getBalance(player: OfflinePlayer) = balances[player.uniqueId] ?: 0.0
    override fun has(player: OfflinePlayer, amount: Double) = getBalance(player) >= amount

    override fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        val success = amount >= 0 && has(player, amount)
        if (success) balances.merge(player.uniqueId, -amount, Double::plus)
        return EconomyResponse(amount, getBalance(player), success)
    }

    override fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse {
        val success = amount >= 0
        if (success) balances.merge(player.uniqueId, amount, Double::plus)
        return EconomyResponse(amount, getBalance(player), success)
    }
}
