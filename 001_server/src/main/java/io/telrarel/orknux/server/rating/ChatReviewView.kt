package io.telrarel.orknux.server.rating

/** A review: who gave it, when, its score and what they wrote. */
data class ChatReviewView(
    val id       : Long,
    val at       : String,
    val score    : Int,
    val review   : String?,
    val personName    : String?,
    val withdrawnAt   : String? = null,
)
