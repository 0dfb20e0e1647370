// Stand-in for CraftBukkit v1_18_R2's CraftBlock (compile-only).
package org.bukkit.craftbukkit.v1_18_R2.block

object CraftBlock { @JvmStatic fun blockFaceToNotch(face: org.bukkit.block.BlockFace) = net.minecraft.core.EnumDirection.c }
