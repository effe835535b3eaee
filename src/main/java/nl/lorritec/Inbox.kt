/*
 * Keeps received messages in one process-wide list guarded by the object's lock. Readers get
 * snapshot copies, and clear returns the messages it removed.
 */
package nl.lorritec

/**
 * In-memory list of messages received from the server.
 */
object Inbox {
    data class Message(val id: Int, val sender: String, val text: String, val time: Long)

    private val messages = mutableListOf<Message>()

    @Synchronized
    fun add(m: Message) {
        messages.add(m)
    }

    @Synchronized
    fun all(): List<Message> = messages.toList()

    @Synchronized
    fun clear(): List<Message> {
        val copy = messages.toList()
        messages.clear()
        return copy
    }
}
