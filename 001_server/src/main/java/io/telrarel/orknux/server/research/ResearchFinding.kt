package io.telrarel.orknux.server.research

/** One search query of a research and the numbers of the sources it turned up, for the writer to cite by. */
data class ResearchFinding(val query: String, val sources: List<Int>)
