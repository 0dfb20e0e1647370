package com.fennorex.board.rendering.graphics3d

import com.fennorex.utility.math.Triangle

/**
 * A model's triangles by the name of the part ("o" line) they belong to.
 */
class Mesh(val meshTriangles: HashMap<String, ArrayList<Triangle>>)
