package catalog

/**
 * The file names (season ids) a landscape's season pictures may have.
 */
object SeasonFiles {
    /**
     * A name outside these four is not a season picture.
     */
    val names: Set<String> = setOf("spring", "summer", "autumn", "winter")
}
