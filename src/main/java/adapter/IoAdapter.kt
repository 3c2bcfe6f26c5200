package adapter

/** A connection to the scope that answers one text command at a time. */
interface IoAdapter {
    /** Sends [command] and blocks until the reply. */
    fun query(command: String): String

    fun setTimeout(millis: Int)
}
