/*
 * CompositeTask can also be named TaskGroup; both names mean one class.
 */
package rs.core.task

typealias TaskGroup = CompositeTask
