/*
 * The two roles a Man can have; each Man starts as PASSENGER.
 */
package app.man

enum class ManRole {
    PASSENGER,
    ENGINEER
}
