package io.telrarel.orknux.server.flag

/**
 * A flag category. [said] is its stable snake_case wire form.
 */
enum class SessionFlagType(val said: String) {
   SECURITY("security"),
   TECHNICAL_ISSUE("technical_issue");

   /**
    * Lookup scans every constant on each call, which is fine for a list this short.
    */
   companion object {
      /** Resolves the wire form or the constant name (case-insensitive), null on an unknown/blank value. */
      fun of(said: String?): SessionFlagType? {
         // A null input returns null at once. A blank input trims to empty, and no constant's wire
         // form or name is empty, so it also yields null.
         val given = said?.trim() ?: return null
         // Matching the constant name too means both "TECHNICAL_ISSUE" and "technical_issue"
         // resolve to the same value.
         return entries.firstOrNull { it.said.equals(given, ignoreCase = true) || it.name.equals(given, ignoreCase = true) }
      }
   }
}
