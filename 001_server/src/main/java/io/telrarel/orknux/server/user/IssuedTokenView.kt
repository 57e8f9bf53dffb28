package io.telrarel.orknux.server.user

/** A token just made: its secret is shown this once, and never kept. */
data class IssuedTokenView(val token: TokenView, val secret: String)
