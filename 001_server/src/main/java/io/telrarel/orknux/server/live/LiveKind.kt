// PLACEHOLDER until issue 18 merges
package io.telrarel.orknux.server.live

/** What kind of item a live room is about. */
enum class LiveKind {
    DIAGRAM,
}
