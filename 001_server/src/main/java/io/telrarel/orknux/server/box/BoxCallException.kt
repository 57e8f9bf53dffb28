package io.telrarel.orknux.server.box

/** A failed call to a tin's API. */
class BoxCallException(val status: Int?, val code: String, message: String) : RuntimeException(message) {
    /**
     * A code travels with the status; status is null when no HTTP answer came back.
     */
    companion object {
        /** Codes a failure can carry. */
        const val UNREACHABLE = "unreachable"
        const val REFUSED = "address_refused"
    }
}
