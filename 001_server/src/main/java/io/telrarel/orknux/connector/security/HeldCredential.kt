package io.telrarel.orknux.connector.security

/**
 * What a credential setting comes to when it is read: a value to use, or why there is none. A
 * setting holds its credential bare or through a reference to a workspace variable; either way it
 * is read anew each time, so an edited variable reaches the next use.
 */
sealed class HeldCredential {
    /** The credential in clear, or null when there is none to use. */
    abstract val credential: String?

    /** A credential to use. */
    data class Held(override val credential: String) : HeldCredential() {
        // Leaves the credential out, so it never reaches a log through this.
        override fun toString(): String = "Held"
    }

    /** Nothing is set. */
    data object Absent : HeldCredential() {
        override val credential: String? = null
    }

    /** The referenced variable is gone, out of reach from the workspace, or empty. */
    data class Unresolved(val variableId: Long) : HeldCredential() {
        /**
         * Keeps the id so the caller can say which variable could not be read.
         */
        override val credential: String? = null
    }
}
