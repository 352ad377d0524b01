package rs.core.event

/**
 * A value that a view model exposes to its view.
 */
class Observable<T>(var value: T)
