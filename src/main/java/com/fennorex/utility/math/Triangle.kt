package com.fennorex.utility.math

class Triangle(
    var p0: Vector3D,
    var p1: Vector3D,
    var p2: Vector3D,
    var t0: Vector2D,
    var t1: Vector2D,
    var t2: Vector2D
) {
    /**
     * Copies the vectors too, so writing into the copy's texture coordinates leaves this triangle
     * and the triangles it shares vectors with unchanged.
     */
    fun copy() = Triangle(p0.copy(), p1.copy(), p2.copy(), t0.copy(), t1.copy(), t2.copy())
}
