// Stand-in for CraftBukkit v1_12_R1's CraftBlock (compile-only).
package org.bukkit.craftbukkit.v1_12_R1.block

object CraftBlock { @JvmStatic fun blockFaceToNotch(face: org.bukkit.block.BlockFace) = net.minecraft.server.v1_12_R1.EnumDirection() }
