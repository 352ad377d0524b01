package rs.lib.mp.ui

/**
 * The model behind a dialog or view; onDispose frees what it holds.
 */
abstract class ViewModel {
    /**
     * Frees what the model holds; each subclass says what that is.
     */
    abstract fun onDispose()
}
