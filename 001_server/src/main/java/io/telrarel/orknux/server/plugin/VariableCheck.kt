package io.telrarel.orknux.server.plugin

/**
 * The outcome of checking a `${template}` variable.
 *
 * @param ok `false` when the value was refused or its type is unknown
 * @param checked `false` when the value passed without being validated
 * @param reason why the value was refused or left unchecked, if anything is said
 */
data class VariableCheck(val ok: Boolean, val checked: Boolean, val reason: String?) {
    companion object {
        fun accepted() = VariableCheck(true, true, null)
        fun refused(reason: String) = VariableCheck(false, true, reason)
        /**
         * Passes the value (ok is true) but marks it unvalidated, so callers needing validation
         * must test checked, not just ok.
         */
        fun unchecked(reason: String) = VariableCheck(true, false, reason)

        /**
         * Counts as a refusal: ok is false and checked is true.
         */
        fun unknownType(key: String) =
                VariableCheck(false, true, "no plugin defines a type called $key")
    }
}
