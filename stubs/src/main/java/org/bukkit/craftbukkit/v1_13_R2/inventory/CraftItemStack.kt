// Stand-in for CraftBukkit v1_13_R2's CraftItemStack (compile-only).
package org.bukkit.craftbukkit.v1_13_R2.inventory

object CraftItemStack { @JvmStatic fun asNMSCopy(item: org.bukkit.inventory.ItemStack) = net.minecraft.server.v1_13_R2.ItemStack(net.minecraft.server.v1_13_R2.Item()) }
