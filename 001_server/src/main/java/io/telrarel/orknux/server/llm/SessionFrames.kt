package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec

import java.security.MessageDigest
import java.time.OffsetDateTime

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * What is kept of a session's frame: the system statement, the tools known and the tools seen,
 * one row per session. Failures to read or keep a frame are logged and otherwise ignored.
 */
@Service
class SessionFrames(
  private val frames: LlmSessionFrameRepository,
  transactions: PlatformTransactionManager,
) {

  /**
   * Write, drop and absorb each run in their own transaction from this template.
   */
  private val writing = TransactionTemplate(transactions)

  /**
   * The frame of a session.
   *
   * @param agentId the agent the frame was built for.
   * @param modelId the model the frame was built for.
   * @param agentStamp the agent's stamp, in epoch milliseconds, the frame is up to date with.
   * @param system the system statement.
   * @param tools the tools known.
   * @param hunting whether hunting was on.
   * @param seenSystem the system statement that was last seen.
   * @param seenTools the tools that were seen, by name, each with its shape.
   */
  data class Frame(
    val agentId: Long,
    val modelId: Long,
    val agentStamp: Long,
    val system: String?,
    val tools: List<ToolSpec>,
    val hunting: Boolean,
    val seenSystem: String?,
    val seenTools: Map<String, String>,
  )

  /** What is kept for this session, null if nothing is or the kept one cannot be read. */
  fun read(session: Long): Frame? =
    runCatching {
      // A row with no tools text fails in decodeTools, and runCatching turns that into a null
      // frame, so the caller builds a new one.
      frames.findByIdOrNull(session)?.let {
        Frame(
          agentId = it.agentId,
          modelId = it.modelId,
          agentStamp = it.agentStamp,
          system = it.systemTurn,
          tools = decodeTools(it.tools),
          hunting = it.hunting,
          seenSystem = it.seenSystem,
          seenTools = it.seenTools
            .split(NL)
            .filter { line -> line.isNotEmpty() }
            .associate { line -> line.substringBefore(TAB) to line.substringAfter(TAB, "") },
        )
      }
    }.onFailure { log.warn("The frame of session {} could not be read; it is made again", session, it) }.getOrNull()

  /** Keeps what was built as the frame of this session. */
  fun write(session: Long, frame: Frame) {
    runCatching {
      writing.executeWithoutResult {
        // The new row gets an empty tools text, but apply sets every field before save, so the
        // empty text is never kept.
        val row = frames.findByIdOrNull(session) ?: LlmSessionFrame(id = session, agentId = frame.agentId, modelId = frame.modelId, agentStamp = frame.agentStamp, tools = "")
        row.apply { agentId = frame.agentId; modelId = frame.modelId; agentStamp = frame.agentStamp
          systemTurn = frame.system; tools = encodeTools(frame.tools); hunting = frame.hunting
          seenSystem = frame.seenSystem
          // Entries are sorted by name so the same tools always give the same text; a name holding
          // a tab or a newline would not read back the same.
          this.seenTools = frame.seenTools.toSortedMap().entries.joinToString(NL) { (name, shape) -> "$name$TAB$shape" }
          updatedAt = OffsetDateTime.now() }.also { frames.save(it) }
      }
    }.onFailure { log.warn("The frame of session {} could not be kept", session, it) }
  }

  /** Erases what is kept for this session. */
  fun drop(session: Long) {
    runCatching {
      // The existence check lets a missing row pass without deleteById running.
      writing.executeWithoutResult { if (frames.existsById(session)) frames.deleteById(session) }
    }.onFailure { log.warn("The frame of session {} could not be dropped", session, it) }
  }

  /**
   * Moves the agent stamp of the kept frame from [was] to [stamp].
   *
   * Only when the frame is for this agent and still at [was], so one turn does not overwrite another's.
   *
   * @param session the session the grant was changed in.
   * @param agentId the agent whose grant was changed.
   * @param was the stamp the kept frame must still have.
   * @param stamp the new stamp.
   */
  fun absorb(session: Long?, agentId: Long?, was: OffsetDateTime, stamp: OffsetDateTime) {
    // With no session or no agent there is no frame to move, so nothing is done.
    session ?: return
    agentId ?: return
    runCatching {
      writing.executeWithoutResult {
        // Finding, checking and saving run in one transaction, so the stamp only moves from the
        // value that was just read.
        frames.findByIdOrNull(session)
          ?.takeIf { it.agentId == agentId && it.agentStamp == stampOf(was) }
          ?.also { it.agentStamp = stampOf(stamp) }
          ?.also { frames.save(it) }
      }
    }.onFailure { log.warn("A grant in session {} could not be taken into its frame", session, it) }
  }

  companion object {
    private val log: Logger = LoggerFactory.getLogger(SessionFrames::class.java)
    private val json = ObjectMapper()

    /**
     * The shape of this tool: the first 8 bytes, in hex, of the SHA-256 of the tool as it is encoded.
     */
    fun shapeOf(spec: ToolSpec): String {
      // The tool is hashed in the same encoding the frame keeps, so a change to any field,
      // parameter or schema gives a new shape.
      val digest = MessageDigest.getInstance("SHA-256").digest(encodeTools(listOf(spec)).toByteArray(Charsets.UTF_8))
      // Only 8 of the 32 bytes are kept, so each shape is 16 hex characters.
      return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** The moment as it is kept in a frame, in epoch milliseconds, so that an edit within the second a frame was kept still shows. */
    fun stampOf(at: OffsetDateTime): Long = at.toInstant().toEpochMilli()

    private const val NL = "\n"
    private const val TAB = "\t"

    fun encodeTools(tools: List<ToolSpec>): String {
      val arr = json.createArrayNode()
      tools.forEach { tool ->
        arr.addObject().apply {
          put("name", tool.name); put("description", tool.description)
          // A null summary is left out, and decodeTools reads a missing or null summary back as
          // null.
          tool.summary?.also { put("summary", it) }
          // readOnly is written only when true, and decodeTools reads a missing value as false.
          if (tool.readOnly) put("readOnly", true)
          val params = putArray("parameters")
          tool.parameters.forEach { p -> params.addObject().apply {
            put("name", p.name); put("description", p.description); put("required", p.required)
            p.schema?.also { set("schema", json.valueToTree<JsonNode>(it)) }
          } }
        }
      }
      return json.writeValueAsString(arr)
    }

    /**
     * The schema is read back as a LinkedHashMap with unknown key and value types, so the cast to
     * Map<String, Any?> cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    fun decodeTools(text: String): List<ToolSpec> =
      json.readTree(text).values().map { node ->
        ToolSpec(
          name = node.path("name").asString(),
          description = node.path("description").asString(""),
          summary = node.get("summary")?.takeUnless { it.isNull }?.asString(),
          readOnly = node.path("readOnly").asBoolean(false),
          parameters = node.path("parameters").values().map { p ->
            ToolParameterSpec(
              name = p.path("name").asString(),
              description = p.path("description").asString(""),
              required = p.path("required").asBoolean(false),
              schema = p.get("schema")?.takeUnless { it.isNull }?.let { json.treeToValue(it, LinkedHashMap::class.java) as Map<String, Any?> },
            )
          },
        )
      }
  }
}
