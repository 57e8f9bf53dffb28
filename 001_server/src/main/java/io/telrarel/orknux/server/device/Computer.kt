package io.telrarel.orknux.server.device

import java.time.Instant

/** One of a person's connected computers of a kind, named as the menus show it, with its system (the client) and since when. */
data class Computer(val name: String, val system: String?, val since: Instant)
