package user

/** A user, named; equal by value so that it can feed a hash (LogMessage.hashCode). */
data class User(val name: String)
