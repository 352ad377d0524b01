package rs.core.thread

import y7.Clock

/**
 * An object owned by the thread that created it. While thread protection is on, members call
 * assertThread() to check the caller; once sealed, the object is read-only (assertSeal() throws) and
 * may be read from any thread. Sealing spreads to the inter-thread children.
 */
open class ThreadedObject {
    /**
     * When null, assertThread never checks the caller.
     */
    val threadController: ThreadController? = Clock.controllerOrNull()
    private var threadProtected = true
    private var sealed = false
    private val children = ArrayList<ThreadedObject>()

    val isSealed: Boolean
        get() = sealed

    fun setThreadProtected(value: Boolean) {
        threadProtected = value
    }

    fun assertThread() {
        // A sealed object is read-only, so it may be read from any thread without a check.
        if (!threadProtected || sealed) return
        threadController?.checkThread()
    }

    fun assertSeal() {
        if (sealed) throw IllegalStateException("sealed, $this")
    }

    fun seal() {
        sealed = true
        // Recurses into the children, so the inter-thread children must not form a cycle.
        for (child in children) child.seal()
    }

    private fun unseal() {
        sealed = false
        for (child in children) child.unseal()
    }

    /**
     * Runs block with the seal lifted; the object is sealed again afterwards.
     */
    fun modifySealed(block: () -> Unit) {
        // Unseals the children too, so block may change them. The finally seals everything again
        // even if block throws, and even if the object was not sealed before.
        unseal()
        try {
            block()
        } finally {
            seal()
        }
    }

    fun addInterThreadChild(child: ThreadedObject) {
        assertThread()
        children.add(child)
        // A child added to a sealed object is sealed at once; a removed child keeps its seal.
        if (sealed) child.seal()
    }

    fun removeInterThreadChild(child: ThreadedObject) {
        assertThread()
        children.remove(child)
    }
}
