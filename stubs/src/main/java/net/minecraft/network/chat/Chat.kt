// Stand-in for Minecraft's net.minecraft.network.chat (1.17+): plain text chat components.
package net.minecraft.network.chat

interface IChatBaseComponent {
    fun getString(): String

    companion object {
        /** A literal text component. */
        @JvmStatic fun b(text: String) = IChatMutableComponent(text)
    }
}

open class IChatMutableComponent(private val text: String) : IChatBaseComponent {
    override fun getString() = text
}

class ChatComponentText(text: String) : IChatMutableComponent(text)
