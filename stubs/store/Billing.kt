package store

/**
 * Stand-in for the store's billing service. There is no store here, so billing is unavailable and
 * the user is unpaid; only a test sets [available] to play a store that answers.
 */
object Billing {
    @Volatile
    var available = false

    @JvmStatic
    fun isAvailable(): Boolean = available
}
