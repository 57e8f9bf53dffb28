package io.telrarel.orknux.shell

/**
 * Checks for updates at most once per [Updater.CHECK_EVERY], unless [Updater.checksOff] turns
 * checks off or the platform is unknown. Between checks the last known newer version is reported.
 */
object DailyCheck {

    /**
     * @param env the environment passed to [Updater.checksOff]
     * @param force checks now regardless of when the last check was made
     * @return the update news to show, or null for none
     */
    fun run(
        store: ConfigStore,
        updater: Updater,
        now: Long = System.currentTimeMillis(),
        env: Map<String, String> = System.getenv(),
        force: Boolean = false,
    ): UpdateNews? {
        val config = store.load()
        // Checks turned off mean no news at all, not even a previously found version.
        if (Updater.checksOff(config, env)) return null
        if (updater.platform == null) return null

        // Within the interval the stored result is reused instead of asking again; for example a
        // check 2 hours ago with an interval of a day is not repeated.
        val asked = !force && config.updateCheckedAt != null &&
            now - config.updateCheckedAt < Updater.CHECK_EVERY.toMillis() &&
            // A check time in the future counts as due.
            config.updateCheckedAt <= now

        if (asked) {
            // No version stored means the last check found nothing, so there is nothing to report.
            val known = config.updateLatest ?: return null
            return if (Versions.compare(known, Version.VERSION) > 0) UpdateNews(known, null) else null
        }

        val offer = runCatching { updater.latest() }.getOrNull()
        // The time is stored even when the check fails, so a failing server is not asked again
        // until the interval passes.
        store.update { it.copy(updateCheckedAt = now, updateLatest = offer?.version) }
        if (offer == null) return null
        val version = offer.version.takeIf { updater.newer(offer) }
        // A withdrawn current version is reported even without a newer one.
        if (version == null && offer.withdrawnCurrent == null) return null
        return UpdateNews(version, offer.withdrawnCurrent)
    }
}
