// Stand-in for CraftBukkit v1_15_R1's CraftWorld (compile-only).
package org.bukkit.craftbukkit.v1_15_R1

abstract class CraftWorld : org.bukkit.World { abstract val handle: net.minecraft.server.v1_15_R1.World }
