// Stand-in for CraftBukkit v1_15_R1's CraftItemStack (compile-only).
package org.bukkit.craftbukkit.v1_15_R1.inventory

object CraftItemStack { @JvmStatic fun asNMSCopy(item: org.bukkit.inventory.ItemStack) = net.minecraft.server.v1_15_R1.ItemStack(net.minecraft.server.v1_15_R1.Item()) }
