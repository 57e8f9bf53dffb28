package io.telrarel.orknux.server.research

/** One search result: where it is, and what it says about itself. */
data class SearchHit(val title: String, val url: String, val snippet: String)
