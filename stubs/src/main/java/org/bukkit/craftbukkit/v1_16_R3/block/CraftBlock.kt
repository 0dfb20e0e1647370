// Stand-in for CraftBukkit v1_16_R3's CraftBlock (compile-only).
package org.bukkit.craftbukkit.v1_16_R3.block

object CraftBlock { @JvmStatic fun blockFaceToNotch(face: org.bukkit.block.BlockFace) = net.minecraft.server.v1_16_R3.EnumDirection() }
