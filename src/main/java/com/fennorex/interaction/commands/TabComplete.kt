package com.fennorex.interaction.commands

/**
 * Contract for commands that provide tab-completion suggestions.
 */
interface TabComplete {
    /**
     * Returns the list of suggestion strings for this command.
     *
     * @return The auto-complete candidates.
     */
    fun getCompletions(): List<String>
}
