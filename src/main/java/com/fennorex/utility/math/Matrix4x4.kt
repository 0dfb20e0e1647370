package com.fennorex.utility.math

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Row-vector convention: a vector is multiplied from the left, so a.multiplyMatrix(b) applies a
 * first, then b. The make and projection functions fill this matrix and return it.
 */
class Matrix4x4 {

    val m = Array(4) { DoubleArray(4) }

    fun multiplyVector(i: Vector3D): Vector3D {
        val r = DoubleArray(4) { c -> i.x * m[0][c] + i.y * m[1][c] + i.z * m[2][c] + i.w * m[3][c] }
        return Vector3D(r[0], r[1], r[2], r[3])
    }

    /**
     * The texture coordinates are copied, so the result can be written without touching the
     * vectors the model shares between faces.
     */
    fun multiplyTriangle(t: Triangle) = Triangle(
        multiplyVector(t.p0), multiplyVector(t.p1), multiplyVector(t.p2),
        t.t0.copy(), t.t1.copy(), t.t2.copy()
    )

    fun multiplyMatrix(o: Matrix4x4): Matrix4x4 {
        val result = Matrix4x4()
        for (r in 0..3) for (c in 0..3) {
            result.m[r][c] = m[r][0] * o.m[0][c] + m[r][1] * o.m[1][c] + m[r][2] * o.m[2][c] + m[r][3] * o.m[3][c]
        }
        return result
    }

    fun makeIdentity(): Matrix4x4 {
        for (r in 0..3) for (c in 0..3) m[r][c] = if (r == c) 1.0 else 0.0
        return this
    }

    fun makeRotationX(angle: Double): Matrix4x4 {
        makeIdentity()
        m[1][1] = cos(angle); m[1][2] = sin(angle)
        m[2][1] = -sin(angle); m[2][2] = cos(angle)
        return this
    }

    fun makeRotationY(angle: Double): Matrix4x4 {
        makeIdentity()
        m[0][0] = cos(angle); m[0][2] = sin(angle)
        m[2][0] = -sin(angle); m[2][2] = cos(angle)
        return this
    }

    fun makeRotationZ(angle: Double): Matrix4x4 {
        makeIdentity()
        m[0][0] = cos(angle); m[0][1] = sin(angle)
        m[1][0] = -sin(angle); m[1][1] = cos(angle)
        return this
    }

    fun makeTranslation(x: Double, y: Double, z: Double): Matrix4x4 {
        makeIdentity()
        m[3][0] = x; m[3][1] = y; m[3][2] = z
        return this
    }

    /**
     * Rotates about x, then y, then z around the pivot (x, y, z).
     */
    fun makeRotationAgainstPivot(xRot: Double, yRot: Double, zRot: Double, x: Double, y: Double, z: Double) =
        Matrix4x4().makeTranslation(-x, -y, -z)
            .multiplyMatrix(Matrix4x4().makeRotationX(xRot))
            .multiplyMatrix(Matrix4x4().makeRotationY(yRot))
            .multiplyMatrix(Matrix4x4().makeRotationZ(zRot))
            .multiplyMatrix(Matrix4x4().makeTranslation(x, y, z))

    /**
     * Perspective projection; w of a projected vector holds its depth.
     */
    fun projectionMatrix(fovDegrees: Double, aspectRatio: Double, near: Double, far: Double): Matrix4x4 {
        val fovRad = 1.0 / tan(Math.toRadians(fovDegrees / 2.0))
        for (r in m) r.fill(0.0)
        m[0][0] = aspectRatio * fovRad
        m[1][1] = fovRad
        m[2][2] = far / (far - near)
        m[3][2] = (-far * near) / (far - near)
        m[2][3] = 1.0
        return this
    }

    /**
     * Places an object at pos facing target.
     */
    fun pointAt(pos: Vector3D, target: Vector3D, up: Vector3D): Matrix4x4 {
        val forward = (target - pos).normalize()
        val newUp = (up - forward * up.dotProduct(forward)).normalize()
        val right = newUp.crossProduct(forward)
        val rows = arrayOf(right, newUp, forward, pos)
        for (r in 0..3) {
            m[r][0] = rows[r].x; m[r][1] = rows[r].y; m[r][2] = rows[r].z; m[r][3] = if (r == 3) 1.0 else 0.0
        }
        return this
    }

    /**
     * Inverse of a rotation and translation matrix only (such as pointAt's).
     */
    fun inverseMatrix(): Matrix4x4 {
        val result = Matrix4x4()
        for (r in 0..2) for (c in 0..2) result.m[r][c] = m[c][r]
        for (c in 0..2) result.m[3][c] = -(m[3][0] * result.m[0][c] + m[3][1] * result.m[1][c] + m[3][2] * result.m[2][c])
        result.m[3][3] = 1.0
        return result
    }
}
