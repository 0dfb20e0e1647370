// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (1.17+).
package net.minecraft.network.protocol

interface Packet<T>
