package io.telrarel.orknux.server.update

/**
 * Decides whether a release pinned through [VARIABLE] may be built from.
 */
internal object ReleasePin {

    /** Name of the variable that carries the pinned release. */
    const val VARIABLE = "ORKNUX_RELEASE_PIN"

    /**
     * Returns why the release [pin] must not be built, or `null` when it may be.
     * The caller reads the ledger state, the failure reason and the schema floor.
     */
    fun refusal(pin: String, state: ServerReleaseState?, failure: String?, schemaVersion: Int, floor: Int): String? {
        // Checks run in order and only the first refusal is returned, so a missing ledger row is
        // reported before any other cause.
        if (state == null) {
            return "the database keeps no release ${pin}; store it on Admin -> Updates first"
        }
        if (state == ServerReleaseState.FAILED) {
            // A null failure reason leaves out the parenthetical rather than printing "null".
            val why = failure?.let { " ($it)" } ?: ""
            return "release ${pin} is marked failed$why"
        }
        // This is checked before the schema floor, so an old pin gets this message even when its
        // schema is also too low.
        if (ReleaseJarVerifier.predatesUpdates(pin)) {
            return "it predates in-place updates (0.9.9.8), so this server could not update back from it"
        }
        // A release built for a schema older than the database has migrated to cannot run on it.
        if (schemaVersion < floor) {
            return "it was built for schema V$schemaVersion, and this database has run migrations up to V$floor that it cannot go back past"
        }
        return null
    }
}
