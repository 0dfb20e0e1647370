// Stand-in for CraftBukkit v1_16_R3's CraftPlayer (compile-only).
package org.bukkit.craftbukkit.v1_16_R3.entity

abstract class CraftPlayer : org.bukkit.entity.Player { abstract val handle: net.minecraft.server.v1_16_R3.EntityPlayer }
