/*
 * Checks LogMessage: its hash code depends only on tag, user and body, not on level or title, and
 * addItem appends even to an items list set from a read-only listOf.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import user.User

class LogMessageTest {
    /**
     * Defaults make equal messages, so each test changes one field at a time.
     */
    private fun message(tag: String = "net", user: String = "ann", body: String = "timeout") = LogMessage().also {
        it.tag = tag
        it.user = User(user)
        it.body = body
    }

    @Test
    fun hashesByTagUserAndBody() {
        val other = message().also { it.level = 3; it.title = "other" }
        assertEquals(message().hashCode(), other.hashCode())
        assertNotEquals(message().hashCode(), message(tag = "db").hashCode())
        assertNotEquals(message().hashCode(), message(user = "bob").hashCode())
        assertNotEquals(message().hashCode(), message(body = "refused").hashCode())
    }

    @Test
    fun addsAnItemToAReadOnlyListKeepingItsEntries() {
        val first = message()
        val second = message(body = "refused")
        val item = message(body = "retry")
        val log = message()
        log.items = listOf(first, second)
        log.addItem(item)
        assertEquals(listOf(first, second, item), log.items)
    }
}
