/*
 * Fills a screen-space triangle into an image row by row, sampling a texture and testing each
 * pixel against a shared depth buffer. The constructor truncates the three vertices to whole
 * pixels and keeps their u, v and w. It sorts the vertices by y and precomputes per-row steps for
 * the upper half (y1 to y2) and the lower half (y2 to y3). renderTexturedTriangle walks those
 * rows, works out each row's span ends and their texture values, and orders them left to right.
 * draw then interpolates across the span, divides u and v by w to pick a texel, and writes only
 * nearer, non-transparent texels.
 */
package com.fennorex.board.rendering.graphics3d

import com.fennorex.utility.math.Triangle
import java.awt.Color
import java.awt.image.BufferedImage
import kotlin.math.abs

/**
 * Equality and hashing come only from triangle, because a data class uses just its constructor
 * properties, and all the fields below are derived from it.
 */
data class TexturedTriangle (val triangle: Triangle) {

    private var x1 = 0
    private var y1 = 0
    private var u1 = 0.0
    private var v1 = 0.0
    private var w1 = 0.0

    private var x2 = 0
    private var y2 = 0
    private var u2 = 0.0
    private var v2 = 0.0
    private var w2 = 0.0

    private var x3 = 0
    private var y3 = 0
    private var u3 = 0.0

    /**
     * Row counts of the upper half (dy1) and the lower half (dy1t); a zero count skips that half
     * in renderTexturedTriangle.
     */
    private var dy1 = 0
    private var dy1t = 0

    /**
     * The 1 steps follow the short edge from vertex 1 to vertex 2, and the 2 steps follow the long
     * edge from vertex 1 to vertex 3.
     */
    private var du1Step = 0.0
    private var dv1Step = 0.0
    private var dw1Step = 0.0
    private var du2Step = 0.0
    private var dv2Step = 0.0
    private var dw2Step = 0.0

    private var daxStep = 0.0
    private var dbxStep = 0.0

    /**
     * Lower-half steps: the 1 steps follow edge 2 to 3, and the 2 steps keep following the long
     * edge 1 to 3.
     */
    private var du1StepT = 0.0
    private var dv1StepT = 0.0
    private var dw1StepT = 0.0
    private var du2StepT = 0.0
    private var dv2StepT = 0.0
    private var dw2StepT = 0.0

    private var daxStepT = 0.0
    private var dbxStepT = 0.0

    init {

        this.x1 = triangle.p0.x.toInt()
        this.y1 = triangle.p0.y.toInt()
        this.u1 = triangle.t0.u
        this.v1 = triangle.t0.v
        this.w1 = triangle.t0.w

        this.x2 = triangle.p1.x.toInt()
        this.y2 = triangle.p1.y.toInt()
        this.u2 = triangle.t1.u
        this.v2 = triangle.t1.v
        this.w2 = triangle.t1.w

        this.x3 = triangle.p2.x.toInt()
        this.y3 = triangle.p2.y.toInt()
        this.u3 = triangle.t2.u
        var v3 = triangle.t2.v
        var w3 = triangle.t2.w

        // Three compare-and-swaps sort the vertices so that y1 <= y2 <= y3, and every attribute
        // moves with its vertex. For example, y values 30, 10, 20 become 10, 30, 20 after the
        // first swap; the second leaves them, and the third gives 10, 20, 30.
        if (y2 < y1) {
            val y = y2
            y2 = y1
            y1 = y
            val x = x2
            x2 = x1
            x1 = x
            val u = u2
            u2 = u1
            u1 = u
            val v = v2
            v2 = v1
            v1 = v
            val w = w2
            w2 = w1
            w1 = w
        }
        if (y3 < y1) {
            val y = y3
            y3 = y1
            y1 = y
            val x = x3
            x3 = x1
            x1 = x
            val u = u3
            u3 = u1
            u1 = u
            val v = v3
            v3 = v1
            v1 = v
            val w = w3
            w3 = w1
            w1 = w
        }
        if (y3 < y2) {
            val y = y3
            y3 = y2
            y2 = y
            val x = x3
            x3 = x2
            x2 = x
            val u = u3
            u3 = u2
            u2 = u
            val v = v3
            v3 = v2
            v2 = v
            val w = w3
            w3 = w2
            w2 = w
        }
        // Example: sorted vertices (0,0), (4,2), (8,8) give dy1 = 2 and dx1 = 4, so daxStep = 2.0
        // pixels per row, and dy2 = 8 and dx2 = 8, so dbxStep = 1.0.
        dy1 = y2 - y1
        var dx1 = x2 - x1
        var dv1 = v2 - v1
        var du1 = u2 - u1
        var dw1 = w2 - w1
        val dy2 = y3 - y1
        val dx2 = x3 - x1
        val dv2 = v3 - v1
        val du2 = u3 - u1
        val dw2 = w3 - w1
        // On a zero-height edge the step stays 0.0 instead of dividing by zero.
        if (dy1 != 0)
            daxStep = dx1 / abs(dy1).toDouble()
        if (dy2 != 0)
            dbxStep = dx2 / abs(dy2).toDouble()
        if (dy1 != 0)
            du1Step = du1 / abs(dy1).toDouble()
        if (dy1 != 0)
            dv1Step = dv1 / abs(dy1).toDouble()
        if (dy1 != 0)
            dw1Step = dw1 / abs(dy1).toDouble()
        if (dy2 != 0)
            du2Step = du2 / abs(dy2).toDouble()
        if (dy2 != 0)
            dv2Step = dv2 / abs(dy2).toDouble()
        if (dy2 != 0)
            dw2Step = dw2 / abs(dy2).toDouble()
        dy1t = y3 - y2
        dx1 = x3 - x2
        dv1 = v3 - v2
        du1 = u3 - u2
        dw1 = w3 - w2
        if (dy1t != 0)
            daxStepT = dx1 / abs(dy1t).toDouble()
        if (dy2 != 0)
            dbxStepT = dx2 / abs(dy2).toDouble()
        if (dy1t != 0)
            du1StepT = du1 / abs(dy1t).toDouble()
        if (dy1t != 0)
            dv1StepT = dv1 / abs(dy1t).toDouble()
        if (dy1t != 0)
            dw1StepT = dw1 / abs(dy1t).toDouble()
        if (dy2 != 0)
            du2StepT = du2 / abs(dy2).toDouble()
        if (dy2 != 0)
            dv2StepT = dv2 / abs(dy2).toDouble()
        if (dy2 != 0)
            dw2StepT = dw2 / abs(dy2).toDouble()
        if (dy1t != 0)
            daxStepT = dx1 / abs(dy1t).toDouble()
        if (dy2 != 0)
            dbxStepT = dx2 / abs(dy2).toDouble()
        if (dy1t != 0)
            du1StepT = du1 / abs(dy1t).toDouble()
        if (dy1t != 0)
            dv1StepT = dv1 / abs(dy1t).toDouble()
        if (dy1t != 0)
            dw1StepT = dw1 / abs(dy1t).toDouble()
    }


/**
 * Both halves compute each row from its start vertex times the row offset instead of adding steps
 * row after row, so rounding does not build up. Row y2 is visited by both loops.
 */
fun renderTexturedTriangle(renderingImage: BufferedImage, texture: BufferedImage, depthBuffer: DoubleArray) {

    run {
        if (dy1 != 0) {
            for (i in y1..y2) {

                var ax = x1 + ((i.toDouble() - y1) * daxStep).toInt()
                var bx = x1 + ((i.toDouble() - y1) * dbxStep).toInt()

                var texSu = u1 + (i.toDouble() - y1) * du1Step
                var texSv = v1 + (i.toDouble() - y1) * dv1Step
                var texSw = w1 + (i.toDouble() - y1) * dw1Step

                var texEu = u1 + (i.toDouble() - y1) * du2Step
                var texEv = v1 + (i.toDouble() - y1) * dv2Step
                var texEw = w1 + (i.toDouble() - y1) * dw2Step

                // This puts the span in left-to-right order, and the texture end values swap with
                // x so each stays tied to its edge.
                if (ax > bx) {
                    val tmpx = bx
                    bx = ax
                    ax = tmpx

                    var tmp = texSu
                    texSu = texEu
                    texEu = tmp
                    tmp = texSv
                    texSv = texEv
                    texEv = tmp
                    tmp = texSw
                    texSw = texEw
                    texEw = tmp
                }

                draw(depthBuffer, renderingImage, texture, i, ax, bx, texSu, texSv, texSw, texEu, texEv, texEw)
            }
        }

        // The short edge now starts at vertex 2, and bx is still measured from vertex 1 with the
        // long edge's slope, so it continues the same line.
        if (dy1t != 0) {
            for (i in y2..y3) {

                var ax = x2 + ((i.toDouble() - y2) * daxStepT).toInt()
                var bx = x1 + ((i.toDouble() - y1) * dbxStepT).toInt()

                var texSu = u2 + (i.toDouble() - y2) * du1StepT
                var texSv = v2 + (i.toDouble() - y2) * dv1StepT
                var texSw = w2 + (i.toDouble() - y2) * dw1StepT

                var texEu = u1 + (i.toDouble() - y1) * du2StepT
                var texEv = v1 + (i.toDouble() - y1) * dv2StepT
                var texEw = w1 + (i.toDouble() - y1) * dw2StepT

                if (ax > bx) {
                    val tmpx = bx
                    bx = ax
                    ax = tmpx

                    var tmp = texSu
                    texSu = texEu
                    texEu = tmp
                    tmp = texSv
                    texSv = texEv
                    texEv = tmp
                    tmp = texSw
                    texSw = texEw
                    texEw = tmp
                }

                draw(depthBuffer, renderingImage, texture, i, ax, bx, texSu, texSv, texSw, texEu, texEv, texEw)
            }
        }
    }
}

    /**
     * This fills pixels ax up to bx - 1 of row i, interpolating u, v and w linearly. For example,
     * ax = 10 and bx = 14 give tStep 0.25, so lerp takes the values 0, 0.25, 0.5 and 0.75. Every
     * pixel must lie inside the image and the depth buffer.
     */
    private fun draw(
        depthBuffer: DoubleArray,
        renderingImage: BufferedImage,
        texture: BufferedImage,
        i: Int,
        ax: Int,
        bx: Int,
        texSu: Double,
        texSv: Double,
        texSw: Double,
        texEu: Double,
        texEv: Double,
        texEw: Double,
    ) {
        // When ax == bx this is a double division that gives Infinity, not an exception, and the
        // loop below does not run.
        val tStep = 1.0 / (bx - ax)
        var lerp = 0.0
        for (j in ax until bx) {

            val texU = (1.0 - lerp) * texSu + lerp * texEu
            val texV = (1.0 - lerp) * texSv + lerp * texEv
            val texW = (1.0 - lerp) * texSw + lerp * texEw

            // The buffer is indexed by row (row times image width plus column), and a larger w
            // counts as nearer. The test is strict, so a tie keeps the pixel already there.
            if (texW > depthBuffer[i * renderingImage.width + j]) {
                // u and v are divided by w before being scaled to texel indices. For example, u/w
                // of 0.5 on a 64-wide texture picks column 32, and 1.0 the last column.
                val pixelColor = Color(texture.getRGB(minOf((texU / texW * texture.width).toInt(), texture.width - 1),
                    minOf((texV / texW * texture.height).toInt(), texture.height - 1)), true)

                // A fully transparent texel updates neither depth nor color, so whatever lies
                // behind stays visible.
                if(pixelColor.alpha > 0){
                    depthBuffer[i * renderingImage.width + j] = texW
                    renderingImage.setRGB(j, i, pixelColor.rgb)
                }
            }
            // lerp is added to at each pixel, so it reaches (bx - ax - 1) * tStep at the last
            // pixel and never 1.0.
            lerp += tStep
        }
    }
}
