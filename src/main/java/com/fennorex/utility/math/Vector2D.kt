package com.fennorex.utility.math

/**
 * A texture coordinate; w carries 1/depth once a triangle is projected.
 */
data class Vector2D(var u: Double = 0.0, var v: Double = 0.0, var w: Double = 1.0)
