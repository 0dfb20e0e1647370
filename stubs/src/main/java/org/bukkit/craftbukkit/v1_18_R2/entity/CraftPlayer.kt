// Stand-in for CraftBukkit v1_18_R2's CraftPlayer (compile-only).
package org.bukkit.craftbukkit.v1_18_R2.entity

abstract class CraftPlayer : org.bukkit.entity.Player { abstract val handle: net.minecraft.server.level.EntityPlayer }
