// Stand-in for CraftBukkit v1_13_R2's CraftBlock (compile-only).
package org.bukkit.craftbukkit.v1_13_R2.block

object CraftBlock { @JvmStatic fun blockFaceToNotch(face: org.bukkit.block.BlockFace) = net.minecraft.server.v1_13_R2.EnumDirection() }
