package rs.core

open class RsError(message: String?, cause: Throwable? = null) : Exception(message, cause)
