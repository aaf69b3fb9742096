package stubs.push

/**
 * Stands in for the push messaging service's client (Firebase Cloud Messaging), which is not there in
 * this build: it never has a token.
 */
object PushService {
    /**
     * onToken is never called: without the service there is no token.
     */
    fun requestToken(onToken: (String) -> Unit) {}
}
