package io.telrarel.orknux.server.interaction

/**
 * The browser-facing shape of an interaction request, derived from an [InteractionRequest] entity.
 * `kind` / `outcome` are the raw stored codes.
 *
 * @property id the request id.
 * @property kind the request kind.
 * @property askedBy the user the prompt is for, or `null`.
 * @property question the prompt shown to the user.
 * @property options the option set, in the decoded order; `style` is the raw code.
 * @property items the request's items, one entry per item.
 * @property chosen the chosen option's id, or `null`.
 * @property chosenBy whoever resolved the request, or `null`.
 * @property chosenAt the resolution time as ISO-8601, or `null`.
 * @property outcome a text answer's submitted outcome, or `null`.
 * @property createdAt the creation time as ISO-8601.
 * @property multiple whether the request accepts several chosen options at once.
 * @property allowsText whether the request carries a text answer field.
 * @property text a text answer's submitted body, or `null`.
 * @property dismissible whether the viewing browser may dismiss this request.
 */
data class InteractionRequestView(
  val id: Long,
  val kind: String,
  val askedBy: String?,
  val question: String,
  val options: List<InteractionOptionView>,
  val items: List<InteractionItemView>,
  val chosen: String?,
  val chosenBy: String?,
  val chosenAt: String?,
  val outcome: String?,
  val createdAt: String,
  val multiple: Boolean,
  val allowsText: Boolean,
  val text: String?,
  val dismissible: Boolean = false,
) {
  /**
   * Built from the entity on each call; nothing here caches or mutates the request, so the view
   * reflects the entity's state at call time.
   */
  companion object {
    /**
     * Builds the view from an [InteractionRequest] entity, decoding its `options` and `items`
     * columns.
     *
     * @param request the entity to render; its id must be set.
     * @param dismissible whether the viewing browser may dismiss the request.
     */
    fun of(
      request: InteractionRequest,
      dismissible: Boolean = false,
    ): InteractionRequestView =
      InteractionRequestView(
        id = requireNotNull(request.id),
        kind = request.kind,
        askedBy = request.askedBy,
        question = request.question,
        options =
          InteractionOptions.decode(request.options).map {
            // Options keep the order decode returns, and style is passed through as the raw code
            // rather than mapped to a name, so the browser must know the codes.
            InteractionOptionView(
              id = it.id,
              label = it.label,
              style = it.style,
              description = it.description,
            )
          },
        items =
          InteractionItems.decode(request.items).map {
            // One view entry per decoded item, in decoded order; an empty items column yields an
            // empty list only if decode returns one.
            InteractionItemView(name = it.name, kind = it.kind, description = it.description)
          },
        chosen = request.chosen,
        chosenBy = request.chosenBy,
        chosenAt = request.chosenAt?.toString(),
        outcome = request.outcome,
        createdAt = request.createdAt.toString(),
        multiple = request.multiple,
        allowsText = request.allowsText,
        text = request.answerText,
        dismissible = dismissible,
      )
  }
}
