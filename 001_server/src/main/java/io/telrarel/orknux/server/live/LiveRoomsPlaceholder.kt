// PLACEHOLDER until issue 18 merges: stands for LiveRooms.kt, which issue 18 brings into the build
package io.telrarel.orknux.server.live

/** Who is editing which item; not a bean here, so its users go without it. */
class LiveRooms {
    data class Key(val kind: LiveKind, val id: Long)

    fun firstSave(key: Key, viewer: String): Boolean = true
}
