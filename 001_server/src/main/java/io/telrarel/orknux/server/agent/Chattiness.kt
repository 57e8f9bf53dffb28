package io.telrarel.orknux.server.agent

/** How much an agent says while it works, besides its answer. */
enum class Chattiness { NONE, LOW, MEDIUM, HIGH }
