// Stand-in for CraftBukkit v1_9_R2's CraftPlayer (compile-only).
package org.bukkit.craftbukkit.v1_9_R2.entity

abstract class CraftPlayer : org.bukkit.entity.Player { abstract val handle: net.minecraft.server.v1_9_R2.EntityPlayer }
