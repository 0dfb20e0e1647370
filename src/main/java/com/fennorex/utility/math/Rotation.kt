package com.fennorex.utility.math

/**
 * Angles in radians about the x, y and z axes.
 */
data class Rotation(val x: Double = 0.0, val y: Double = 0.0, val z: Double = 0.0)
