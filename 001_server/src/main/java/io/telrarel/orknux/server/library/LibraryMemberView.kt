package io.telrarel.orknux.server.library

/** One name a library's export offers, and what it is (`function`, `object`, ...). */
data class LibraryMemberView(val name: String, val kind: String)
