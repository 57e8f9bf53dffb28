package io.telrarel.orknux.shell

/** Which view of the transcript a line belongs to: both, only the folded one, or only the full one. */
enum class View { BOTH, FOLDED, FULL }
