/*
 * Passes text and player to PlaceholderAPI.setPlaceholders and returns its result.
 */
package com.fennorex.utility;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public class PlaceholderHandler
{
    public String processText(Player player, String text)
    {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
