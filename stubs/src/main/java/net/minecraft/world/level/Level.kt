// Stand-in for Minecraft's net.minecraft.world.level (1.17+): the world type entities are made in, and what items are made of.
package net.minecraft.world.level

abstract class World(val name: String)

interface IMaterial
