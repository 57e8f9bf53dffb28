package io.telrarel.orknux.shell

/**
 * A failure with something already worth showing — from the server, or from us.
 *
 * [status] and [code] carry what the server attached to a refusal, when there is
 * one. 0/null means there was nothing to read: a connection failure, or a refusal
 * the server left no verdict on.
 */
class OrknuxException(
    message: String,
    val status: Int = 0,
    val code: String? = null,
) : RuntimeException(message)
