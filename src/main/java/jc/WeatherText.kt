package jc

/**
 * No mapping or translation happens here; callers show the id as is.
 */
object WeatherText {
    /**
     * The weather provider's name for display: the served provider id.
     */
    fun describe(providerId: String): String = providerId
}
