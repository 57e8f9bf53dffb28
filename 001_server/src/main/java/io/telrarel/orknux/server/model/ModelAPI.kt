package io.telrarel.orknux.server.model

import java.time.LocalDate

/** Parses a `from`/`to` usage-reports day, wrapping a malformed day as a [UsageRangeInvalidException]. */
internal fun usageDay(said: String?, which: String): LocalDate? =
    said?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // Blank or null input yields null, meaning no bound on that side of the range.
        try {
            LocalDate.parse(it)
        } catch (_: Throwable) {
            // Any parse failure is rethrown with the parameter name and the trimmed text, so the
            // caller learns which bound was malformed.
            throw UsageRangeInvalidException(which, it)
        }
    }
