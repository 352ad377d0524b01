package fb

/**
 * Kept in a built display object's data: the descriptor node it was built from.
 */
class FbDisplayObjectHolder(val rootDob: FbDob) {
    /**
     * The nearest descendant named name: children first, then their children.
     */
    fun findDob(name: String): FbDob? {
        // Breadth first: a match nearer the root wins over a deeper one, and the root's own name
        // is never checked.
        var level = listOf(rootDob)
        while (level.isNotEmpty()) {
            val next = ArrayList<FbDob>()
            for (dob in level) {
                for (i in 0 until dob.childCount) {
                    val c = dob.getChildAt(i)
                    if (c.name == name) return c
                    next.add(c)
                }
            }
            level = next
        }
        return null
    }
}
