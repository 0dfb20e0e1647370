// Stand-in for Vault's economy API (net.milkbowl.vault.economy): the calls FennoRex and the stand-in host make.
package net.milkbowl.vault.economy

import org.bukkit.OfflinePlayer

class EconomyResponse(val amount: Double, val balance: Double, val success: Boolean)

interface Economy {
    fun getBalance(player: OfflinePlayer): Double
    fun has(player: OfflinePlayer, amount: Double): Boolean
    fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
    fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
}
