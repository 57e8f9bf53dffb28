package io.telrarel.orknux.server.usage

/**
 * A typed reference to one person identity, built from the three identity-bearing columns a usage
 * row carries: the prompt source, the connection id, and the person key within that connection.
 * A null connectionId is allowed, so the same key shape covers sources without a connection.
 */
internal data class PersonKey(val source: PromptSource, val connectionId: Long?, val personKey: String) {

  /**
   * The opaque wire form: "{source}:{connectionId}:{personKey}". personKey is interpolated
   * verbatim and may itself contain ":"; [parse] splits on the first two colons only, so the form
   * round-trips. A null connectionId renders as an empty segment.
   */
  override fun toString(): String =
    "${source.name}:${connectionId ?: ""}:$personKey"

  companion object {
    /**
     * Parses the [toString] form. Null when the text has fewer than three parts, names an unknown
     * source, or carries a non-numeric connection id.
     */
    fun parse(text: String): PersonKey? {
      // limit = 3 keeps any further colons inside the person key, so "SLACK:7:a:b" parses to key
      // "a:b".
      val parts = text.split(":", limit = 3)
      if (parts.size != 3) return null
      // Matching is by exact, case-sensitive enum name, so "slack" returns null.
      val source = PromptSource.entries.firstOrNull { it.name == parts[0] } ?: return null
      // An empty segment means no connection; a non-numeric one rejects the whole text rather than
      // dropping the id.
      val connectionId = parts[1].takeIf { it.isNotEmpty() }?.let { it.toLongOrNull() ?: return null }
      val personKey = parts[2]
      return PersonKey(source = source, connectionId = connectionId, personKey = personKey)
    }
  }
}
