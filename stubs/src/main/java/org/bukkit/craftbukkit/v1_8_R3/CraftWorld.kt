// Stand-in for CraftBukkit v1_8_R3's CraftWorld (compile-only).
package org.bukkit.craftbukkit.v1_8_R3

abstract class CraftWorld : org.bukkit.World { abstract val handle: net.minecraft.server.v1_8_R3.World }
