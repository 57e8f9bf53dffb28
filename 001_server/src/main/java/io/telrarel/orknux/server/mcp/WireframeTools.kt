/*
 * Serves six wireframe tools to a conversation: `specs` describes them, `run` parses the JSON
 * arguments and sends each name to its handler, and every handler answers a JSON string, with
 * failures as an `{"error": ...}` object rather than a thrown exception. The three write tools are
 * left out of `specs` and refused by `run` when the scope may not write. Tools that act on one
 * wireframe first resolve it by name or id through `withWireframe`. `change` rebuilds the element
 * list from the stored one and saves it once. Write answers go through `drawn`, which in a session
 * adds a PNG picture and keeps the SVG in the session store.
 */
package io.telrarel.orknux.server.mcp

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.chat.AgentTools
import io.telrarel.orknux.server.design.DesignCatalogKind
import io.telrarel.orknux.server.design.DesignCatalogs
import io.telrarel.orknux.server.design.WireframeAPI
import io.telrarel.orknux.server.design.WireframeDocument
import io.telrarel.orknux.server.design.WireframeDocumentInvalidException
import io.telrarel.orknux.server.design.WireframeElementType
import io.telrarel.orknux.server.design.WireframeRepository
import io.telrarel.orknux.server.design.WireframeStyle
import io.telrarel.orknux.server.design.WireframeSvg
import io.telrarel.orknux.server.design.WireframeView
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.plugin.SvgRenderer
import io.telrarel.orknux.server.security.InstallationAddress
import io.telrarel.orknux.server.security.WebProperties
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.StoredKind

import java.util.Base64

import org.springframework.context.annotation.Lazy
import org.springframework.stereotype.Service

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * The wireframe tools a conversation can call: list, read, write out as HTML,
 * create, change part of and redraw a wireframe in the workspace.
 */
@Service
class WireframeTools(
  private val wireframes: WireframeRepository,
  @Lazy private val api: WireframeAPI,
  private val web: WebProperties,
  private val address: InstallationAddress,
  private val mapper: ObjectMapper,
  private val svgs: SvgRenderer,
  private val scratch: LlmSessionStore,
  private val tuning: Tuning = Tuning.DEFAULTS,
  private val catalogs: DesignCatalogs
) {
  /**
   * Shared by every handler to read the stored element list, build new or changed elements from
   * arguments, write a document for a new wireframe and shape elements for answers.
   */
  private val document = WireframeDocument(mapper)
  /**
   * Draws the stored elements as SVG text, which `drawn` renders to a PNG and keeps in the
   * session.
   */
  private val pictures = WireframeSvg()

  /**
   * Read tools come first and are always offered; the three write tools follow only for a scope
   * that may write.
   */
  fun specs(scope: OrknuxScope): List<ToolSpec> = buildList {
    add(
      ToolSpec(
        LIST,
        "The wireframes in this workspace - the mockups of screens, pages and forms drawn here - the one worked on last first: id, name, the catalog it is filed in, how many elements each holds, and where it opens. Narrow it to one catalog by name.",
        listOf(ToolParameterSpec("catalog", "Only this catalog's wireframes, by name.", false)),
        "Lists the workspace's wireframes (mockups)"
      )
    )
    add(
      ToolSpec(
        READ,
        "One wireframe in full: every element with its id, type, position, size, text and props. Read it before changing it.",
        listOf(ToolParameterSpec("wireframe", "The wireframe's name, or its id.", true)),
        "Reads one wireframe (mockup) in full"
      )
    )
    add(
      ToolSpec(
        HTML,
        "One wireframe written out as a single HTML page - styles inline, no script, each frame a screen with its elements placed where they were drawn, buttons, fields and pictures as real HTML elements. Answers the page and a link to download it; a page too long to hand over is answered with the link alone.",
        listOf(ToolParameterSpec("wireframe", "The wireframe's name, or its id.", true)),
        "A wireframe (mockup) as one HTML page"
      )
    )

    // Ends the list early, so a read-only scope is offered just the list, read and HTML tools.
    if (!scope.mayWrite) return@buildList

    add(
      ToolSpec(
        CREATE,
        "Draws a mockup or wireframe of a screen, a page, a form or an app's UI - a sign-up form, a dashboard, a settings screen - as a new wireframe in this workspace, which a person can open and change in the wireframe editor. This is what to use when somebody asks for a mockup, a wireframe or a layout of an interface; a picture drawn in SVG is not one. Give it elements to draw it at once, or draw it afterwards. Answers the wireframe with its url - where it opens in the editor, to give the person - and, in a conversation, puts a picture of it there. $ELEMENTS_SAID",
        listOf(
          ToolParameterSpec("name", "What it is called.", true),
          ToolParameterSpec("catalog", "The catalog to file it in, by name; made if there is none of that name. The workspace's default when left out.", false),
          ToolParameterSpec("add", "The elements to start it with. $ELEMENT_SAID", false, ELEMENT_LIST),
          AgentTools.SHOW_PARAM
        ),
        "Draws a mockup of a screen or form"
      )
    )
    add(
      ToolSpec(
        CHANGE,
        "Changes a wireframe (a mockup of a screen or form) in one save: adds elements, changes some by id, and removes some by id, leaving everything else where it is. Answers the wireframe with its url - where it opens in the editor, to give the person - and, in a conversation, puts a picture of it there. $ELEMENTS_SAID",
        listOf(
          ToolParameterSpec("wireframe", "The wireframe's name, or its id.", true),
          ToolParameterSpec("add", "Elements to add. $ELEMENT_SAID", false, ELEMENT_LIST),
          ToolParameterSpec(
            "update",
            "Elements to change, each with its id and only the fields that change; props are merged, a null prop removed.",
            false,
            ELEMENT_LIST
          ),
          ToolParameterSpec("remove", "The ids of elements to take away.", false, mapOf("type" to "array", "items" to mapOf("type" to "string"))),
          AgentTools.SHOW_PARAM
        ),
        "Changes part of a wireframe (mockup)"
      )
    )
    add(
      ToolSpec(
        DRAW,
        "Replaces everything on a wireframe (a mockup of a screen or form) with the elements given. Use it to start a drawing over; to change part of one, use $CHANGE. Answers the wireframe with its url - where it opens in the editor, to give the person - and, in a conversation, puts a picture of it there. $ELEMENTS_SAID",
        listOf(
          ToolParameterSpec("wireframe", "The wireframe's name, or its id.", true),
          ToolParameterSpec("elements", "Every element the wireframe should hold. $ELEMENT_SAID", true, ELEMENT_LIST),
          AgentTools.SHOW_PARAM
        ),
        "Redraws a whole wireframe (mockup)"
      )
    )
  }

  /**
   * Matches exactly the six names in `NAMES`.
   */
  fun handles(name: String) = name in NAMES

  fun run(scope: OrknuxScope, name: String, arguments: String): String {
    // Blank arguments count as an empty object, so a tool with no required parameter, such as the
    // list, can be called with nothing; arguments that do not parse come back as an error object.
    val asked = runCatching { mapper.readTree(arguments.ifBlank { "{}" }) }.getOrNull()
      ?: return refuse("The arguments are not JSON")

    // Only invalid-document failures become error answers here; any other exception passes to the
    // caller.
    return try {
      when (name) {
        LIST -> list(scope, asked)
        READ -> withWireframe(scope, asked) { shown(scope, it) }
        HTML -> withWireframe(scope, asked) { html(it) }
        else -> if (!scope.mayWrite) refuse("This conversation may read what is here, but not change it")
        else when (name) {
          CREATE -> create(scope, asked)
          CHANGE -> withWireframe(scope, asked) { change(scope, it, asked) }
          // `list` is null when `elements` is missing or is neither a list nor text, which ends in
          // the refusal; text that is not a list throws and is answered by the catch below.
          DRAW -> withWireframe(scope, asked) { held ->
            val elements = asked.path(ELEMENTS)
            list(elements)
              ?.let { api.saveElements(held.id, document.elements(it)) }
              ?.let { drawn(scope, it, asked) }
              ?: refuse("Give elements, as a list.")
          }
          else -> refuse("There is no tool called $name")
        }
      }
    } catch (refused: WireframeDocumentInvalidException) {
      // Used when the exception has no message.
      refuse(refused.message ?: "That cannot be drawn")
    }
  }

  /**
   * A catalog name matches regardless of case; an unknown name returns the refusal straight out of
   * `list` from inside the `let`.
   */
  private fun list(scope: OrknuxScope, asked: JsonNode): String {
    val named = text(asked.path(CATALOG))
    val catalog = named?.let {
      catalogs.catalogs(scope.workspaceId, DesignCatalogKind.WIREFRAME)
        .firstOrNull { c -> c.name.equals(it, ignoreCase = true) }
        ?: return refuse("There is no wireframe catalog called $it here")
    }
    // `catalog?.id` is null when no catalog name was given.
    val held = api.wireframes(scope.workspaceId, catalog?.id)
    return mapper.writeValueAsString(
      mapOf(
        "wireframes" to held.map {
          mapOf(
            "id" to it.id,
            "name" to it.name,
            "catalog" to it.catalogName,
            "elements" to it.elementCount,
            "updatedAt" to it.updatedAt,
            "url" to link(it)
          )
        }
      )
    )
  }

  private fun create(scope: OrknuxScope, asked: JsonNode): String {
    // The name is required; elements are optional, and leaving `add` out makes an empty wireframe.
    val named = text(asked.path("name")) ?: return refuse("What is it called? Give it a name.")
    val elements = list(asked.path(ADD))?.let { document.elements(it) }.orEmpty()
    // An existing catalog is matched regardless of case; a new one is created under the exact text
    // given. Without `catalog` the id passed on is null.
    val catalog = text(asked.path(CATALOG))?.let { wanted ->
      catalogs.catalogs(scope.workspaceId, DesignCatalogKind.WIREFRAME)
        .firstOrNull { it.name.equals(wanted, ignoreCase = true) }
        ?.id
        ?: catalogs.create(scope.workspaceId, DesignCatalogKind.WIREFRAME, wanted).id
    }
    val made = api.createWireframe(scope.workspaceId, named, document.write(elements), catalog)
    return drawn(scope, made, asked)
  }

  /** Additions, updates and removals in one read and one save. */
  private fun change(scope: OrknuxScope, held: WireframeView, asked: JsonNode): String {
    // Every id and update is checked against this stored list, before any removal is applied.
    val before = document.stored(held.document)
    // Entries that are not text or numbers are dropped, and duplicate ids collapse into one.
    val goneIds = list(asked.path(REMOVE))?.let { ids ->
      (0 until ids.size()).mapNotNull { text(ids[it]) }.toSet()
    }.orEmpty()
    // One unknown id refuses the whole change before anything is saved.
    val gone = goneIds.filterNot { id -> before.any { it.id == id } }
    if (gone.isNotEmpty()) return refuse("${held.name} has no element ${gone.joinToString(", ")}; read it with $READ")

    // A change by the id of an element not there is refused.
    val updates = mutableMapOf<String, JsonNode>()
    // A later update with the same id replaces an earlier one in the map.
    list(asked.path(UPDATE))?.let { more ->
      for (index in 0 until more.size()) {
        val change = more[index]
        val id = text(change.path("id"))
          ?: return refuse("Each element in update needs the id of the one it changes")
        // The check is against `before`, so an id given both to remove and to update passes; the
        // removal wins, since `revised` is built only from `left`.
        if (before.none { it.id == id }) return refuse("${held.name} has no element $id; read it with $READ")
        updates[id] = change
      }
    }

    val left = before.filter { it.id !in goneIds }
    // The remaining elements' ids; each change gets them minus its own element's id, so an element
    // is checked against the ids of the others only.
    val taken = left.mapTo(mutableSetOf()) { it.id }
    val revised = left.map { existing ->
      updates[existing.id]?.let { change -> document.changed(existing, change, taken - existing.id) } ?: existing
    }
    // `used` grows with every addition's id, so later additions see the ids given to earlier ones.
    // The index is the element's place in the saved list: with 3 revised elements the additions
    // get 3, 4, and so on.
    val added = list(asked.path(ADD))?.let { more ->
      val used = taken.toMutableSet()
      (0 until more.size()).map { index ->
        document.element(more[index], revised.size + index, used).also { used += it.id }
      }
    }.orEmpty()

    // Reached only after every part has parsed, so malformed input is reported first. An update
    // whose element was also removed still counts as a change.
    if (goneIds.isEmpty() && updates.isEmpty() && added.isEmpty()) {
      return refuse("Nothing to change: give $ADD, $UPDATE or $REMOVE")
    }

    // One save: surviving elements keep their order and additions go to the end.
    return api.saveElements(held.id, revised + added).let { drawn(scope, it, asked) }
  }

  private fun html(view: WireframeView): String {
    val page = api.html(view.id)
    // The tuned cap on how many characters of page are handed back in the answer.
    val cap = tuning.get(Tunable.WIREFRAME_HTML_INLINE_CHARACTERS)
    val reply = linkedMapOf<String, Any?>(
      "id" to view.id,
      "name" to view.name,
      "url" to link(view),
      // Always offered; the page itself is only answered when it fits under the tuned limit.
      "download" to "${base()}/api/wireframes/${view.id}/html",
      "characters" to page.html.length
    )
    // The boundary is inclusive: with a cap of 20000, a 20000-character page is inlined and a
    // 20001-character one gets the note instead.
    if (page.html.length <= cap) {
      reply["html"] = page.html
    } else {
      reply["note"] = "The page is ${page.html.length} characters, past the $cap this installation hands to a model; give the person the download link."
    }
    return mapper.writeValueAsString(reply)
  }

  /**
   * The full element list in its answer form, with the revision so a reader can tell saves apart.
   */
  private fun shown(scope: OrknuxScope, view: WireframeView): String {
    val elements = document.stored(view.document).map { document.shown(it) }
    return mapper.writeValueAsString(
      mapOf(
        "id" to view.id,
        "name" to view.name,
        "url" to link(view),
        "revision" to view.revision,
        "elements" to elements
      )
    )
  }

  /**
   * The wireframe as an answer - and in a conversation with a picture of it
   * added, and its SVG kept in the session under a content key.
   */
  private fun drawn(scope: OrknuxScope, view: WireframeView, asked: JsonNode): String {
    // Outside a session, or when any step below fails, the plain answer is returned with no
    // picture.
    val answer = shown(scope, view)
    val session = scope.session ?: return answer
    val vector = runCatching { pictures.drawing(document.stored(view.document)) }.getOrNull() ?: return answer

    // Reads the first `width="..."` attribute in the SVG; a value that is not a whole number, such
    // as `100.5` or `100%`, drops the picture.
    val declared = vector.substringAfter("width=\"").substringBefore('"').toIntOrNull() ?: return answer
    val cap = tuning.get(Tunable.WIREFRAME_PICTURE_PIXELS)
    // The size asked for is twice the declared width, capped by the tunable: 400 gives 800, and
    // 800 with a cap of 1200 gives 1200. Any outcome other than `Drawn` drops the picture.
    val outcome = svgs.png(vector, minOf(declared * 2, cap)) as? SvgRenderer.Drawing.Drawn ?: return answer

    // The nanosecond time in base 36 keeps each call's key apart, even for the same wireframe.
    val key = "wireframe.${view.id}.${System.nanoTime().toString(36)}.svg"
    // The stored value is the Base64 of the SVG, written as a JSON string.
    scratch.put(session, key, mapper.writeValueAsString(Base64.getEncoder().encodeToString(vector.toByteArray())), StoredKind("image/svg+xml", true))

    // The answer is parsed back so the picture fields can be added to the same object.
    // `pictureKey` stays the same for a wireframe, while `contentKey` changes on every call.
    return (mapper.readTree(answer) as ObjectNode).apply {
      put("picture", Base64.getEncoder().encodeToString(outcome.png))
      put("pictureType", "image/png")
      put("pictureKey", "wireframe:${view.id}")
      put("contentKey", key)
      // Which note is given depends on whether the arguments asked to keep the picture from the
      // person.
      put(
        "note",
        if (AgentTools.keptFromPerson(asked))
          "The picture of the wireframe is for you alone and was not put in the conversation. The person can open it at the url, in the wireframe editor; contentKey holds the picture as SVG, for whatever sends or saves a file."
        else
          "A picture of the wireframe goes into the conversation with this answer. In your answer give the person the url, which opens it in the wireframe editor; contentKey holds the picture as SVG, for whatever sends or saves a file."
      )
    }.let(mapper::writeValueAsString)
  }

  private fun withWireframe(scope: OrknuxScope, asked: JsonNode, then: (WireframeView) -> String): String {
    // Numbers are accepted as well as text, so a numeric id can be given bare.
    val named = text(asked.path(WIREFRAME))
      ?: return refuse("Which wireframe? Give its name or id; $LIST lists them.")
    // Every wireframe in the workspace is loaded and filtered here, by name regardless of case or
    // by the exact id text.
    val matches = wireframes.findByWorkspaceIdOrderByUpdatedAtDescIdDesc(scope.workspaceId)
      .filter { it.name.equals(named, ignoreCase = true) || it.id?.toString() == named }
    return when {
      matches.isEmpty() -> refuse("There is no wireframe called $named here; $LIST lists them")
      // A name is not unique and an id is.
      matches.size > 1 -> refuse("More than one wireframe is called $named; use its id")
      else -> then(api.view(matches.single()))
    }
  }

  /** A list given as a list or handed over as a list written out in one. */
  private fun list(node: JsonNode): JsonNode? {
    // A missing field is not text either, so it gives null, which callers treat as "not given".
    if (node.isArray) return node
    // Text is read as a list; text that is not one is refused.
    if (!node.isString) return null
    // Text that parses to anything other than a list throws, and `run` turns that into an error
    // answer.
    return runCatching { mapper.readTree(node.stringValue()) }.getOrNull()
      ?.takeIf { it.isArray }
      ?: throw WireframeDocumentInvalidException("a list was expected and got text")
  }

  /**
   * Blank text counts as absent; a number comes back as its text form; any other node, including a
   * missing one, gives null.
   */
  private fun text(node: JsonNode): String? {
    val asked = when {
      node.isString -> node.stringValue().trim().ifEmpty { null }
      node.isNumber -> node.asText()
      else -> null
    }
    return asked
  }

  /**
   * Where the wireframe opens in the editor, built on the same base as the HTML download link.
   */
  private fun link(view: WireframeView): String =
    "${base()}/workspace/${view.workspaceId}/design/wireframes/${view.id}"

  /**
   * If no allowed origin is configured either, the base is empty and links start at the path.
   */
  private fun base(): String = address.base().ifEmpty {
    // Falls back to the first allowed origin.
    web.allowedOrigins.firstOrNull()?.trimEnd('/').orEmpty()
  }

  /**
   * Every refusal has the same shape, `{"error": says}`, handed back as the tool's answer.
   */
  private fun refuse(says: String) = mapper.writeValueAsString(mapOf("error" to says))

  companion object {
    const val LIST = "orknux_wireframes"
    const val READ = "orknux_wireframe"
    const val HTML = "orknux_wireframe_html"
    const val CREATE = "orknux_create_wireframe"
    const val CHANGE = "orknux_change_wireframe"
    const val DRAW = "orknux_draw_wireframe"

    /** The tools that read or draw one wireframe's elements. */
    val DRAWING = setOf(READ, CHANGE, DRAW)

    // The set `handles` checks; it holds the read and the write tools alike.
    val NAMES = setOf(LIST, READ, HTML, CREATE, CHANGE, DRAW)

    // The argument field names read from a call; `ADD`, `UPDATE` and `REMOVE` also appear in
    // refusal texts.
    private const val WIREFRAME = "wireframe"
    private const val CATALOG = "catalog"
    private const val ELEMENTS = "elements"
    private const val ADD = "add"
    private const val UPDATE = "update"
    private const val REMOVE = "remove"

    // The element types and the styles, as the tool descriptions give them.
    private val ELEMENTS_SAID = "Element types: ${WireframeElementType.entries.joinToString("; ") { "${it.key} - ${it.said}" }}. ${WireframeStyle.SAID}"
    private const val ANSWERED =
      "Answers the wireframe with its url - where it opens in the editor, to give the person - and, in a conversation, puts a picture of it there."
    // Repeated in each parameter that takes elements, next to the JSON schema in `ELEMENT_LIST`.
    private const val ELEMENT_SAID =
      "Each is {id, type, x, y, w, h, text, props}: whole pixels from the top left, id optional on a new one."

    // The JSON schema of a list of elements, with the known types and style values.
    private val ELEMENT_LIST: Map<String, Any> = mapOf(
      "type" to "array",
      "items" to mapOf(
        "type" to "object",
        "properties" to mapOf(
          "id" to mapOf("type" to "string"),
          "type" to mapOf("type" to "string", "enum" to WireframeElementType.entries.map { it.key }),
          "x" to mapOf("type" to "number"),
          "y" to mapOf("type" to "number"),
          "w" to mapOf("type" to "number"),
          "h" to mapOf("type" to "number"),
          "text" to mapOf("type" to "string"),
          "props" to mapOf(
            "type" to "object",
            "properties" to mapOf(
              "fill" to mapOf("type" to "string"),
              "color" to mapOf("type" to "string"),
              "borderWidth" to mapOf("type" to "number"),
              "borderStyle" to mapOf("type" to "string", "enum" to WireframeStyle.BorderStyle.entries.map { it.key }),
              "borderColor" to mapOf("type" to "string"),
              "radius" to mapOf("type" to "number"),
              "shadow" to mapOf("type" to "string", "enum" to WireframeStyle.Shadow.entries.map { it.key }),
              "checked" to mapOf("type" to "boolean")
            )
          )
        )
      )
    )
  }
}
