package com.fennorex.utility.math

/**
 * A place and a rotation; for a model part the place is the pivot it turns about.
 */
data class Position(val x: Double, val y: Double, val z: Double, val rotation: Rotation = Rotation()) {
    val xRot get() = rotation.x
    val yRot get() = rotation.y
    val zRot get() = rotation.z
}
