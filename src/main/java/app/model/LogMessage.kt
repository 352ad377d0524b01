/*
 * A log entry with a level, timestamp, title, body, tag, user, flag, pending count and nested
 * child entries. Children are appended through addItem. hashCode is built only from tag, user and
 * body.
 */
package app.model

import org.apache.commons.lang3.builder.HashCodeBuilder
import user.User

class LogMessage {
    companion object {
    }

    var timestamp = 0L

    /**
     * hasPending counts only positive values, so zero or a negative count means nothing is
     * pending.
     */
    var pendingCount = 0

    var level = 1

    fun hasPending(): Boolean {
        return pendingCount > 0
    }

    var title: String? = null
    var flagged = false
    var user: User = User("Vasja Pupkin")
    var body: CharSequence = ""
    var items: List<LogMessage> = emptyList()

    fun addItem(item: LogMessage) {
        val items = items
        // An ArrayList, including any list made by an earlier addItem call, is changed in place;
        // the default emptyList is not an ArrayList and takes the copy path.
        if (items is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            (items as MutableList<LogMessage>).add(item);
        } else {
            // A read-only list is replaced by a new one holding its entries and the new item.
            val list = ArrayList<LogMessage>(this.items)
            list.add(item)
            this.items = list
        }
    }

    var tag: String = ""

    override fun toString(): String {
        return "lvl=$level, msg=$body"
    }

    /**
     * Timestamp, level, title, flag and items do not affect the hash.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(tag)
            .append(user)
            .append(body)
            .build()
    }

}
