package stubs.server;

/**
 * One answer of the server: an HTTP status and a body sent as JSON (null fields are left out).
 */
record Reply(int status, Object body) {

    /** The body of every error and of the 202 "pending" answer. */
    record ErrorBody(String errorCode, String message, Long spamBlockTime, Long remainsSeconds) {}

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static Reply error(int status, String errorCode, String message) {
        return new Reply(status, new ErrorBody(errorCode, message, null, null));
    }

    /** An error that also says how many seconds remain before the user may try again. */
    static Reply error(int status, String errorCode, String message, long remainsSeconds) {
        return new Reply(status, new ErrorBody(errorCode, message, null, remainsSeconds));
    }

    /** HTTP 429: logins are blocked for spamBlockTime more seconds. */
    static Reply spamBlock(long spamBlockTime) {
        return new Reply(429, new ErrorBody("SPAM_BLOCK", "Too many failed logins; wait " + spamBlockTime + " s",
                spamBlockTime, null));
    }
}
