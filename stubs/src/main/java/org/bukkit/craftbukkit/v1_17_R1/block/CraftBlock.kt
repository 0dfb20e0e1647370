// Stand-in for CraftBukkit v1_17_R1's CraftBlock (compile-only).
package org.bukkit.craftbukkit.v1_17_R1.block

object CraftBlock { @JvmStatic fun blockFaceToNotch(face: org.bukkit.block.BlockFace) = net.minecraft.core.EnumDirection.c }
