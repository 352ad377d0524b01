package vertex

/**
 * One vertex attribute of a [gl.VertexBuffer] layout: (component count, GL type). Attributes take
 * locations 0, 1, 2... in the order they are added, and are interleaved in that order.
 */
typealias VertexAttribute = Pair<Int, Int>
