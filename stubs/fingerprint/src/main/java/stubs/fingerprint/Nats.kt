package stubs.fingerprint

/**
 * Stands in for the NATS client: connect gives a connection to nothing.
 */
object Nats {
    fun connect(url: String): NatsConnection = NatsConnection(url)
}

/**
 * A connection that connects to nothing: its subscriptions deliver no message.
 */
class NatsConnection internal constructor(val url: String) {
    var isClosed: Boolean = false
        private set

    fun subscribe(subject: String, onMessage: (String) -> Unit) {}

    fun close() {
        isClosed = true
    }
}
