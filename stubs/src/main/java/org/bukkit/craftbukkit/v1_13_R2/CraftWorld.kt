// Stand-in for CraftBukkit v1_13_R2's CraftWorld (compile-only).
package org.bukkit.craftbukkit.v1_13_R2

abstract class CraftWorld : org.bukkit.World { abstract val handle: net.minecraft.server.v1_13_R2.World }
