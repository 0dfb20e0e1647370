// Stand-in for CraftBukkit v1_14_R1's CraftPlayer (compile-only).
package org.bukkit.craftbukkit.v1_14_R1.entity

abstract class CraftPlayer : org.bukkit.entity.Player { abstract val handle: net.minecraft.server.v1_14_R1.EntityPlayer }
