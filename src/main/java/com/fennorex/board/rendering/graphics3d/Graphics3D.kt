/*
 * Turns a list of OBJ-style model lines into screen-space textured triangles once, in the
 * constructor, and draws them into a new image on each renderModel call. Data moves from parsed
 * vertices and faces into per-object triangle lists in a Mesh. Those lists get per-element pivot
 * rotations, then the world and view transforms, back-face culling, a near-plane clip, projection
 * and a perspective divide. The triangles are then sorted back to front, clipped against the four
 * screen edges and stored as TexturedTriangle objects. clipAgainstPlane, intersectPlane and
 * distanceToPlane are the geometry helpers for both clipping stages, and renderModel only reads
 * the stored list.
 */
package com.fennorex.board.rendering.graphics3d

import com.fennorex.utility.math.Matrix4x4
import com.fennorex.utility.math.Triangle
import com.fennorex.utility.math.Vector2D
import com.fennorex.utility.math.Vector3D

import java.awt.image.BufferedImage
import java.util.ArrayList

class Graphics3D(
    properties: GraphicsProperties
) {

    private val height = properties.height
    private val width = properties.width
    /**
     * Height over width, so 600 by 800 gives 0.75; it is passed to the projection with 70.0, a
     * near distance of 0.1 and a far distance of 1000.0.
     */
    private val aspectRatio = height.toDouble()/width.toDouble()
    private var matrixProjection = Matrix4x4().projectionMatrix(70.0, aspectRatio, 0.1, 1000.0)
    private var mesh: Mesh
    private var yaw = 0.0
    /**
     * Filled only in init, in back-to-front order; renderModel draws the triangles in that order.
     */
    private val trianglesToTexture: MutableList<TexturedTriangle> = mutableListOf()
    private var camera = Vector3D()
    private var lookDirection = Vector3D()

    init {
        // Maps each object name to its triangles; faces that come before any "o" line go into the
        // default entry added just below.
        val trianglesMesh = hashMapOf<String, ArrayList<Triangle>>()
        val vertList = arrayListOf<Vector3D>()
        val texList = arrayListOf<Vector2D>()

        var triangles = arrayListOf<Triangle>()
        trianglesMesh[""] = triangles

        for (modelLine in properties.type.modelFile) {
            val line = modelLine.split(" ")
            // The first token selects the record kind, and unknown kinds are skipped; "vt" flips v
            // as 1 - v (0.25 becomes 0.75) and sets w to 1.
            when(line[0]) {
                "v" -> {
                    vertList.add(
                        Vector3D(
                            line[1].toDouble(),
                            line[2].toDouble(),
                            line[3].toDouble()
                        )
                    )
                }
                "vt" -> texList.add(
                    Vector2D(
                        line[1].toDouble(),
                        1.0 - line[2].toDouble(),
                        1.0
                    )
                )

                "o" -> {
                    val partTriangles = arrayListOf<Triangle>()
                    // removeRange(0, 2) drops the leading "o " to leave the object name; because
                    // triangles is reassigned, all following "f" lines go to this object.
                    trianglesMesh[modelLine.removeRange(0, 2).toString()] = partTriangles
                    triangles = partTriangles
                }

                "f" -> {
                    val tokens = arrayListOf<String>()
                    // Only the first three face vertices are read, each as "vertex/texture" with
                    // 1-based indices. "f 3/1 4/2 5/3" gives tokens [3,1,4,2,5,3], so vertex0 is
                    // vertList[2] and texture0 is texList[0]. A token without "/" throws.
                    for (f in 1..<4) {
                        val lineSplit = line[f].split("/")
                        tokens.add(lineSplit[0])
                        tokens.add(lineSplit[1])
                    }
                    val vertex0 = vertList[tokens[0].toInt() - 1]
                    val vertex1 = vertList[tokens[2].toInt() - 1]
                    val vertex2 = vertList[tokens[4].toInt() - 1]
                    val texture0 = texList[tokens[1].toInt() - 1]
                    val texture1 = texList[tokens[3].toInt() - 1]
                    val texture2 = texList[tokens[5].toInt() - 1]

                    triangles.add(
                        Triangle(
                            p0 = vertex0,
                            p1 = vertex1,
                            p2 = vertex2,
                            t0 = texture0,
                            t1 = texture1,
                            t2 = texture2
                        )
                    )
                }
            }
        }
        mesh = Mesh(trianglesMesh)

        for (element in properties.elementPositions) {
            val name = element.key
            val pos = element.value
            // Each element's rotation pivots about its own position; names with no matching object
            // key are ignored.
            val matTransform = Matrix4x4().makeRotationAgainstPivot(pos.xRot, pos.yRot, pos.zRot, pos.x, pos.y, pos.z)
            if(mesh.meshTriangles.containsKey(name)) {
                val rotatedTriangles = arrayListOf<Triangle>()
                mesh.meshTriangles[name]?.let {
                    for (triangle in it) {
                        rotatedTriangles.add(
                            matTransform.multiplyTriangle(triangle)
                        )
                    }
                }
                // Swaps in a new list instead of changing triangles in the existing one.
                mesh.meshTriangles[name] = rotatedTriangles
            }
        }

        var trianglesToRender = arrayListOf<Triangle>()

        val position = properties.objectPosition

        val matRotX = Matrix4x4().makeRotationX(position.xRot)
        val matRotY = Matrix4x4().makeRotationY(position.yRot)
        val matRotZ = Matrix4x4().makeRotationZ(position.zRot)
        // Rotations about X, Y and Z are combined in that order and then the translation is
        // applied, giving one world matrix shared by every triangle.
        val matTrans = Matrix4x4().makeTranslation(position.x, position.y, position.z)

        //world matrix
        val matWorld = matRotX.multiplyMatrix(matRotY)
            .multiplyMatrix(matRotZ)
            .multiplyMatrix(matTrans)

        val up = Vector3D(0.0, 1.0, 0.0)
        var target = Vector3D(0.0, 0.0, 1.0)
        // yaw is 0 and camera is the origin here, so the view looks down +z.
        val matCameraRot = Matrix4x4().makeRotationY(yaw)
        lookDirection = matCameraRot.multiplyVector(target)
        target = camera + lookDirection
        // pointAt builds the camera's placement matrix; its inverse on the next line is the view
        // matrix that moves world points into camera space.
        val matCamera = Matrix4x4().pointAt(camera, target, up)

        val matView = matCamera.inverseMatrix()

        for (objectTriangles in mesh.meshTriangles.values) {
            for (triangle in objectTriangles) {
                val triangleTransformed = matWorld.multiplyTriangle(triangle)

                //edge vectors of the triangle
                val line1 = triangleTransformed.p1 - triangleTransformed.p0
                val line2 = triangleTransformed.p2 - triangleTransformed.p0

                // The normal comes from the cross product of the two edges, so its direction
                // depends on the face's vertex winding.
                var normal = line1.crossProduct(line2).normalize()

                val cameraRay = triangleTransformed.p0 - camera

                // Back-face culling keeps only triangles whose normal points against the ray from
                // the camera; a dot product of exactly 0 (edge-on) is dropped too.
                if (normal.dotProduct(cameraRay) < 0) {

                    val triangleViewed = (matView.multiplyTriangle(triangleTransformed))

                    //clip against the near plane
                    val clipped: List<Triangle> = clipAgainstPlane(Vector3D(0.0, 0.0, 0.1), Vector3D(0.0, 0.0, 1.0), triangleViewed)

                    // The near-plane clip yields zero, one or two triangles, and each one is
                    // projected separately.
                    for (n in clipped.indices) {

                        var triangleProjected = matrixProjection.multiplyTriangle(clipped[n])
                        val offsetView = Vector3D(1.0, 1.0, 0.0)

                        // Texture coordinates are divided by w, and 1/w is stored in t.w, the
                        // usual perspective-correct form. For w = 4 and u = 0.5, u becomes 0.125
                        // and t.w becomes 0.25, and dividing 0.125 by 0.25 gets 0.5 back.
                        triangleProjected.t0.u /= triangleProjected.p0.w
                        triangleProjected.t1.u /= triangleProjected.p1.w
                        triangleProjected.t2.u /= triangleProjected.p2.w
                        triangleProjected.t0.v /= triangleProjected.p0.w
                        triangleProjected.t1.v /= triangleProjected.p1.w
                        triangleProjected.t2.v /= triangleProjected.p2.w
                        triangleProjected.t0.w = 1.0 / triangleProjected.p0.w
                        triangleProjected.t1.w = 1.0 / triangleProjected.p1.w
                        triangleProjected.t2.w = 1.0 / triangleProjected.p2.w

                        //converts from world space to screen space
                        triangleProjected.p0 = triangleProjected.p0.div(triangleProjected.p0.w)
                        triangleProjected.p1 = triangleProjected.p1.div(triangleProjected.p1.w)
                        triangleProjected.p2 = triangleProjected.p2.div(triangleProjected.p2.w)

                        // Negating x and y flips the projected axes before the shift and scale to
                        // pixels.
                        triangleProjected.p0.x *= -1.0
                        triangleProjected.p1.x *= -1.0
                        triangleProjected.p2.x *= -1.0
                        triangleProjected.p0.y *= -1.0
                        triangleProjected.p1.y *= -1.0
                        triangleProjected.p2.y *= -1.0

                        // Adding 1 to x and y moves the -1..1 range to 0..2.
                        triangleProjected.p0 = triangleProjected.p0 + offsetView
                        triangleProjected.p1 = triangleProjected.p1 + offsetView
                        triangleProjected.p2 = triangleProjected.p2 + offsetView

                        // Half the width and height turn 0..2 into pixels. With width 800, a
                        // projected x of 0.5 becomes -0.5, then 0.5, then 200.
                        triangleProjected.p0.x *= 0.5*width
                        triangleProjected.p0.y *= 0.5*height
                        triangleProjected.p1.x *= 0.5*width
                        triangleProjected.p1.y *= 0.5*height
                        triangleProjected.p2.x *= 0.5*width
                        triangleProjected.p2.y *= 0.5*height

                        trianglesToRender.add(triangleProjected)
                    }
                }
            }
        }

        //painter algorithm (z sorting)
        trianglesToRender.sortBy {
            (it.p0.z + it.p1.z + it.p2.z) / 3.0
        }

        // sortBy puts the smallest mean z first, so reversing makes the farthest triangles come
        // first and nearer ones get drawn over them.
        trianglesToRender.reverse()

        //out of view clipping
        for (triToRaster in trianglesToRender) {

            // This list is used as a queue; newTriangles counts how many entries from the front
            // belong to the current pass.
            val listTriangles = mutableListOf<Triangle>()
            listTriangles.add(triToRaster)
            var newTriangles = 1

            var trianglesToAdd: MutableList<Triangle>

            // Passes 0 to 3 clip against the top, bottom, left and right screen edges. Each pass
            // takes exactly newTriangles items from the front and keeps the results for the next
            // pass. A clip can turn one triangle into two, so one triangle can end as up to 16.
            for (p in 0..<4) {

                trianglesToAdd = mutableListOf()

                while (newTriangles > 0) {
                    //get tri from the queue
                    val triangle = listTriangles.first()
                    listTriangles.removeFirst()
                    newTriangles--

                    val clipped = when(p) {
                        0 -> clipAgainstPlane(Vector3D(0.0, 0.0, 0.0), Vector3D(0.0, 1.0, 0.0), triangle)
                        // Using height - 1.0 and, below, width - 1.0 keeps clipped points inside
                        // the last pixel row and column.
                        1 -> clipAgainstPlane(Vector3D(0.0, height-1.0, 0.0), Vector3D(0.0, -1.0, 0.0), triangle)
                        2 -> clipAgainstPlane(Vector3D(0.0, 0.0, 0.0), Vector3D(1.0, 0.0, 0.0), triangle)
                        3 -> clipAgainstPlane(Vector3D(width-1.0, 0.0, 0.0), Vector3D(-1.0, 0.0, 0.0), triangle)
                        else -> listOf()
                    }

                    trianglesToAdd.addAll(clipped)
                }
                listTriangles.addAll(trianglesToAdd)
                // If a pass removes every piece, newTriangles is 0, the later passes take nothing,
                // and this triangle adds nothing.
                newTriangles = listTriangles.size
            }
            for (t in listTriangles) {
                trianglesToTexture.add(TexturedTriangle(t))
            }
        }
    }


    fun renderModel(texture: BufferedImage): BufferedImage {
        // A new image is made on every call; TYPE_INT_ARGB starts fully transparent, so pixels no
        // triangle covers stay transparent.
        val renderedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // A zero-filled depth buffer of width * height entries, shared by every triangle in this
        // call and made fresh on each call.
        val depthBuffer = DoubleArray(width * height) { 0.0 }

        for (t in trianglesToTexture) {
            t.renderTexturedTriangle(renderedImage, texture, depthBuffer)
        }

        return renderedImage
    }

    /**
     * Keeps the part of inTri on the side of the plane through planeP that plane points to,
     * returning zero, one or two triangles. A vertex whose signed distance is 0 or more counts as
     * inside.
     */
    private fun clipAgainstPlane(planeP: Vector3D, plane: Vector3D, inTri: Triangle): List<Triangle> {

        val triangles = mutableListOf<Triangle>()
        val planeN = plane.normalize()

        val insidePoints = mutableListOf<Vector3D>()
        val outsidePoints = mutableListOf<Vector3D>()
        val insideTex = mutableListOf<Vector2D>()
        val outsideTex = mutableListOf<Vector2D>()

        val d0 = distanceToPlane(planeN, planeP, inTri.p0)
        val d1 = distanceToPlane(planeN, planeP, inTri.p1)
        val d2 = distanceToPlane(planeN, planeP, inTri.p2)
        
        if(d0 >= 0.0) {
            insidePoints.add(inTri.p0)
            insideTex.add(inTri.t0)
        }
        else {
            outsidePoints.add(inTri.p0)
            outsideTex.add(inTri.t0)
        }

        if (d1 >= 0.0) {
            insidePoints.add(inTri.p1)
            insideTex.add(inTri.t1)
        }
        else {
            outsidePoints.add(inTri.p1)
            outsideTex.add(inTri.t1)
        }

        if (d2 >= 0.0) {
            insidePoints.add(inTri.p2)
            insideTex.add(inTri.t2)
        }
        else {
            outsidePoints.add(inTri.p2)
            outsideTex.add(inTri.t2)
        }
        
        if(insidePoints.size == 0) {
            return triangles
        }
        
        // When all three vertices are inside, the same inTri instance is returned unchanged.
        if(insidePoints.size == 3) {
            triangles.add(inTri)
            return triangles
        }
        
        // With one vertex inside, the result keeps that vertex plus the two points where its edges
        // cross the plane. Texture u, v and w are interpolated with the same t. For the near plane
        // z = 0.1, an inside z of 1 and an outside z of -1 give t = 0.45 and a point at z = 0.1.
        if(insidePoints.size == 1 && outsidePoints.size == 2) {
            val triangle1 = inTri.copy()
            triangle1.p0 = insidePoints[0]
            triangle1.t0 = insideTex[0]

            var intersection = intersectPlane(planeP, planeN, insidePoints[0], outsidePoints[0])
            triangle1.p1 = intersection.first
            
            triangle1.t1.u = intersection.second * (outsideTex[0].u - insideTex[0].u) + insideTex[0].u
            triangle1.t1.v = intersection.second * (outsideTex[0].v - insideTex[0].v) + insideTex[0].v
            triangle1.t1.w = intersection.second * (outsideTex[0].w - insideTex[0].w) + insideTex[0].w
            
            intersection = intersectPlane(planeP, planeN, insidePoints[0], outsidePoints[1])
            triangle1.p2 = intersection.first

            triangle1.t2.u = intersection.second * (outsideTex[1].u - insideTex[0].u) + insideTex[0].u
            triangle1.t2.v = intersection.second * (outsideTex[1].v - insideTex[0].v) + insideTex[0].v
            triangle1.t2.w = intersection.second * (outsideTex[1].w - insideTex[0].w) + insideTex[0].w
            
            triangles.add(triangle1)
            return triangles
        }
        
        // With two vertices inside, the kept area is a quad, split into two triangles. The first
        // triangle is both inside points plus the crossing on the edge from insidePoints[0]. The
        // second reuses that crossing and adds the crossing on the edge from insidePoints[1].
        if (insidePoints.size == 2 && outsidePoints.size == 1) {
            val triangle1 = inTri.copy()
            triangle1.p0 = insidePoints[0]
            triangle1.p1 = insidePoints[1]
            triangle1.t0 = insideTex[0]
            triangle1.t1 = insideTex[1]

            var intersection = intersectPlane(planeP, planeN, insidePoints[0], outsidePoints[0])
            triangle1.p2 = intersection.first

            triangle1.t2.u = intersection.second * (outsideTex[0].u - insideTex[0].u) + insideTex[0].u
            triangle1.t2.v = intersection.second * (outsideTex[0].v - insideTex[0].v) + insideTex[0].v
            triangle1.t2.w = intersection.second * (outsideTex[0].w - insideTex[0].w) + insideTex[0].w

            triangles.add(triangle1)

            val triangle2 = inTri.copy()
            triangle2.p0 = insidePoints[1]
            triangle2.t0 = insideTex[1]
            triangle2.p1 = triangle1.p2
            triangle2.t1 = triangle1.t2
            
            intersection = intersectPlane(planeP, planeN, insidePoints[1], outsidePoints[0])
            triangle2.p2 = intersection.first

            triangle2.t2 = Vector2D(
                intersection.second * (outsideTex[0].u - insideTex[1].u) + insideTex[1].u,
                intersection.second * (outsideTex[0].v - insideTex[1].v) + insideTex[1].v,
                intersection.second * (outsideTex[0].w - insideTex[1].w) + insideTex[1].w
            )

            triangles.add(triangle2)
            return triangles
        }

        return triangles
    }


    private fun intersectPlane(planePoint: Vector3D, planeNormal: Vector3D, lineStart: Vector3D, lineEnd: Vector3D): Pair<Vector3D, Double> {

        val planeN = planeNormal.normalize()
        // The plane is written as n·x + d = 0, with d = -n·planePoint.
        val planeD = -planeN.dotProduct(planePoint)

        val ad= lineStart.dotProduct(planeN)
        val bd= lineEnd.dotProduct(planeN)
        // t is the fraction of the way from lineStart to lineEnd where the segment meets the
        // plane. Callers pass one inside and one outside endpoint, so bd differs from ad and t
        // lies in 0..1.
        val t = (-planeD - ad) / (bd - ad)
        val lineStartToEnd = lineEnd - lineStart
        val lineToIntersect = lineStartToEnd * t

        return Pair(lineStart + lineToIntersect, t)
    }


    /**
     * The signed distance is n·p - n·planeP: positive on the side the normal points to, and a true
     * distance only when planeN has unit length, which holds for the normalized normal
     * clipAgainstPlane passes.
     */
    private fun distanceToPlane(planeN: Vector3D, planeP: Vector3D, p: Vector3D): Double {
        return (planeN.x * p.x) + (planeN.y * p.y) + (planeN.z * p.z) - (planeN.dotProduct(planeP))
    }
}
