package io.telrarel.orknux.server.update

import io.telrarel.orknux.server.graphql.Refusal

/** What was downloaded is not what the release service described: its [what] is [got], not [expected]. */
class ServerReleaseDownloadMismatchException(val what: String, val expected: String, val got: String) :
    RuntimeException("The downloaded jar's $what is $got, not the $expected the release service gave; it was not kept."), Refusal {
    /**
     * All three values go out by name; a size mismatch gives "size", "100 bytes", "90 bytes".
     */
    override val arguments get() = mapOf("what" to what, "expected" to expected, "got" to got)
}
