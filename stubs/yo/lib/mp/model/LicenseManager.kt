package yo.lib.mp.model

/**
 * Stand-in for the licence manager and its licence server. The server always refuses, so the user
 * is on the free licence, with no sale running.
 */
class LicenseManager {
    val isFree: Boolean
        get() = true

    val isSaleMode: Boolean
        get() = false

    /**
     * The feature that announces a discount sale; none without a sale.
     */
    val discountSaleFeatureId: String?
        get() = null

    /**
     * Requests sent to the server to start the trial again from now (a reward); the server
     * refuses them, so the licence stays free.
     */
    var trialResetRequests = 0
        private set

    fun resetTrialStart() {
        trialResetRequests++
    }
}

/**
 * Stand-in for the remote config service: each key answers its default.
 */
class RemoteConfig {
    private val defaults = mapOf("show_region_in_header" to false)

    fun getBoolean(key: String): Boolean = defaults[key] ?: false
}
