/*
 * Looks up the Vault economy provider once, at construction, and passes balance, withdraw and
 * deposit calls straight to it. Callers need economyExists first, since the other methods use the
 * provider without a null check.
 */
package com.fennorex.utility;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHandler
{
    /**
     * Stays null when Vault is not enabled or no Economy provider was registered when the
     * constructor ran.
     */
    private Economy economy = null;
    
    public EconomyHandler()
    {
        if (Bukkit.getPluginManager().isPluginEnabled("Vault"))
        {
            RegisteredServiceProvider<Economy> registeredServiceProvider = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (registeredServiceProvider != null)
            {
                economy = registeredServiceProvider.getProvider();
            }
        }
    }
    
    public boolean economyExists()
    {
        return economy != null;
    }
    
    public double getBalance(Player player)
    {
        return economy.getBalance(player);
    }
    
    public void withdrawMoney(Player player, double amount)
    {
        economy.withdrawPlayer(player, amount);
    }
    
    public void addMoney(Player player, double amount)
    {
        economy.depositPlayer(player, amount);
    }
}
