package rs.core

/**
 * The id form folds the id into the message as "id: message", with no cause.
 */
open class RsError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** An error kind by id, with its message. */
    constructor(id: String, message: String) : this("$id: $message")
}
