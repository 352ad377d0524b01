package naming

/**
 * A display object's name hash: names are compared by their hash. 0 stands for no name.
 */
@JvmInline
value class NameHasher(val v: Int) {
    companion object {
        val instance: Companion
            get() = this

        /**
         * Uses String.hashCode: different names can share a hash, and a name can hash to 0.
         */
        fun hash(s: String): NameHasher = NameHasher(s.hashCode())
    }
}
