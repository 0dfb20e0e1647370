package com.fennorex.utility.math

import kotlin.math.sqrt

/**
 * A point or direction; w is the homogeneous coordinate that the projection fills with depth.
 */
data class Vector3D(var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0, var w: Double = 1.0) {

    operator fun plus(o: Vector3D) = Vector3D(x + o.x, y + o.y, z + o.z)

    operator fun minus(o: Vector3D) = Vector3D(x - o.x, y - o.y, z - o.z)

    operator fun times(k: Double) = Vector3D(x * k, y * k, z * k)

    operator fun div(k: Double) = Vector3D(x / k, y / k, z / k)

    fun dotProduct(o: Vector3D) = x * o.x + y * o.y + z * o.z

    fun crossProduct(o: Vector3D) = Vector3D(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    fun length() = sqrt(dotProduct(this))

    fun normalize() = div(length())
}
