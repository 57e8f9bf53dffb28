package io.telrarel.orknux.server.design

/** Limits for wireframes. */
object Wireframes {
    /** Most characters kept of a name. */
    const val NAME_LENGTH = 200

    /**
     * Limits in characters, like NAME_LENGTH.
     */
    const val TEXT_LENGTH = 2_000

    const val REACH = 100_000

    const val ID_LENGTH = 64

    const val PROPS_MOST = 20
}
