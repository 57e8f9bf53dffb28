package io.telrarel.orknux.shell

/** What a review run should cover: an optional target and whether fixes are requested. */
data class ReviewRequest(val target: String?, val fix: Boolean)
