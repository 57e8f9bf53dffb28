/*
 * Offers the chat model two tools: one copies a file kept in the model session's scratch store
 * into this conversation's attachments, and one plays a sound during a voice turn. `specs` decides
 * which tool descriptions the model sees, `handles` lets the caller route a call here, and `run`
 * parses the arguments and dispatches to `attach` or `play`. Both read scratch content through
 * `held` and store bytes through `file`, which checks the size, writes to the store, saves the
 * attachment row, audits it and reports it to the `RoundWatch`. Every outcome goes back to the
 * model as a JSON string, and each refusal has the form `{"error": ...}`.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.attachment.AttachmentAudio
import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.attachment.AttachmentTypes
import io.telrarel.orknux.server.attachment.ChatAttachment
import io.telrarel.orknux.server.attachment.ChatAttachmentRepository
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.embedded.MidiCapability
import io.telrarel.orknux.server.embedded.MidiRenderer
import io.telrarel.orknux.server.llm.LlmSessionStore
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Lets the chat model attach a file it made itself — a music or audio file a
 * tool rendered, a MIDI file, a PDF, an archive — to its answer in this
 * conversation, and play a sound to the person in a voice conversation.
 */
@Service
class ChatFileTools(
    private val mapper: ObjectMapper,
    private val scratch: LlmSessionStore,
    private val attachments: ChatAttachmentRepository,
    private val store: AttachmentStore,
    private val settings: InstallationSettings,
    private val renderer: MidiRenderer,
    private val audio: AttachmentAudio,
    private val chats: ChatService,
    private val sessions: ChatSessionRepository,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /**
     * With attachments disabled the model is offered no file tool at all. Otherwise it always gets
     * the attach tool and gets the play tool only in voice turns; for example, enabled with voice
     * true gives [ATTACHING, PLAYING].
     */
    fun specs(voice: Boolean): List<ToolSpec> {
        if (!settings.attachmentsEnabled()) return emptyList()
        return listOf(ATTACHING) + if (voice) listOf(PLAYING) else emptyList()
    }

    /**
     * Matches by name alone, without checking the setting or voice, so `run` repeats both checks.
     */
    fun handles(name: String): Boolean =
        name == ATTACH || name == PLAY

    /**
     * @param chat   The conversation, carrying the id of the session whose
     *   files are consulted.
     * @param voice  Whether this turn is a voice conversation — the only
     *   kind in which a sound plays to the person.
     * @param watch  Filled with everything this did, for the reply.
     * @return       What to hand the model.
     */
    fun run(
        chat: ChatSession,
        call: ToolCall,
        watch: RoundWatch,
        voice: Boolean,
    ): String {
        // Arguments are parsed before the setting is checked, so bad JSON is reported even when
        // attachments are off.
        val asked =
            runCatching { mapper.readTree(call.arguments) }.getOrNull()
                ?: return refuse("That is not valid JSON.")
        if (!settings.attachmentsEnabled()) {
            return refuse("Attachments are turned off on this installation, so a file has nowhere to be kept.")
        }
        return when (call.name) {
            ATTACH -> attach(chat, asked, watch)
            // The model can still call the play tool in a text turn, for example from an earlier
            // offer, so the voice flag is enforced here as well.
            PLAY ->
                if (voice) {
                    play(chat, asked, watch)
                } else {
                    refuse("audio_play plays only in a voice conversation, and this turn is not one.")
                }

            else -> refuse("There is no tool called ${call.name}.")
        }
    }

    /**
     * Copies a scratch file into the conversation's attachments.
     */
    private fun attach(
        chat: ChatSession,
        asked: JsonNode,
        watch: RoundWatch,
    ): String {
        // `text` trims the value and treats blank as absent, so a key of "  " is refused like a
        // missing one.
        val key =
            asked.text(KEY)
                ?: return refuse("Give the $KEY of the file to attach.")
        val held = held(chat, key) ?: return refuse(nothingUnder(chat, key))
        // Only the last path segment is kept, whichever slash separates it; for example
        // "out/tmp\song.mp3" becomes "song.mp3". The key is used as the name when no name is
        // given.
        val name = asked.text(NAME)?.substringAfterLast('/')?.substringAfterLast('\\') ?: key

        // The content type comes from the chosen name together with the type the scratch store
        // declared. A null from `file` means only that the file was over the size limit.
        val saved =
            file(chat, name, held.bytes, AttachmentTypes.of(name, held.contentType), watch)
                ?: return refuse(tooLarge(name))

        // `linkedMapOf` keeps the fields in this order in the JSON the model reads.
        return mapper.writeValueAsString(
            linkedMapOf(
                "attached" to saved.filename,
                "contentType" to saved.contentType,
                "note" to
                    "The file is under your answer in this conversation, where the person can open, play or download it. " +
                    "Do not paste a link to it; say what it is.",
            ),
        )
    }

    private fun play(
        chat: ChatSession,
        asked: JsonNode,
        watch: RoundWatch,
    ): String {
        val given = asked.text(KEY)
        // A numeric `attachmentId` wins. Otherwise a key shaped "attachment.<n>" names an
        // attachment, so "attachment.42" gives 42. "attachment.x" gives null and falls through to
        // the scratch-key path with that key.
        val id =
            asked.text(ATTACHMENT)?.toLongOrNull()
                ?: given?.removePrefix("attachment.")?.takeIf { given.startsWith("attachment.") }?.toLongOrNull()
        val key = given

        val (url, name, kind) =
            if (id != null) {
                // An attachment of this conversation: a MIDI file is played
                // through its rendered audio, a sound as it is.
                val attachment =
                    attachments.findByIdOrNull(id)
                        ?.takeIf { it.chatSessionId == chat.id }
                        ?: return refuse("This conversation has no attachment $id.")
                // The lookup above refuses another conversation's attachment with the same message
                // as a missing one. A MIDI attachment plays from its `/audio` URL, and a refusal
                // from `AttachmentAudio` is handed to the model unchanged.
                if (audio.isMidi(attachment)) {
                    when (val played = audio.of(attachment)) {
                        is AttachmentAudio.Played.Refused -> return refuse(played.reason)
                        is AttachmentAudio.Played.Ready ->
                            Triple(
                                "/api/attachments/${attachment.id}/audio",
                                played.filename,
                                played.contentType,
                            )
                    }
                } else if (attachment.contentType.isAudible()) {
                    // A non-MIDI attachment plays from its own URL only if its type passes
                    // `isAudible`.
                    Triple("/api/attachments/${attachment.id}", attachment.filename, attachment.contentType)
                } else {
                    return refuse(
                        "\"${attachment.filename}\" is ${attachment.contentType}, not a sound or a MIDI file.",
                    )
                }
            } else {
                // A file a tool kept: a MIDI file is rendered to sound first
                // and filed under the key's name with the rendered extension.
                if (key == null) {
                    // Reached only when neither a numeric id nor any key was given.
                    return refuse(
                        "Give the $KEY of a sound or a MIDI file in this conversation, or the $ATTACHMENT id of one attached to it.",
                    )
                }
                val held = held(chat, key) ?: return refuse(nothingUnder(chat, key))
                val declared = AttachmentTypes.of(key, held.contentType)
                val (bytes, resolved, type) =
                    if (MidiCapability.MIDI_TYPES.contains(declared)) {
                        // The rendered name keeps only the key's text before its first dot. If the
                        // renderer's extension is mp3, "tune.v2.mid" becomes "tune.mp3".
                        when (val rendered = renderer.render(held.bytes, RENDERED)) {
                            is MidiRenderer.Rendered.Refused -> return refuse(rendered.reason)
                            is MidiRenderer.Rendered.Made ->
                                Triple(rendered.bytes, "${key.substringBefore('.')}.${rendered.extension}", rendered.contentType)
                        }
                    } else if (declared.isAudible()) {
                        Triple(held.bytes, key, declared)
                    } else {
                        return refuse("\"$key\" holds $declared, not a sound or a MIDI file.")
                    }
                // The played sound is also filed as an attachment, so the person keeps it under
                // the answer and it gets a URL to play from.
                val filed =
                    file(chat, resolved, bytes, type, watch)
                        ?: return refuse(tooLarge(resolved))
                Triple("/api/attachments/${filed.id}", filed.filename, filed.contentType)
            }

        // Every failing branch above returns early, so the watch records only a sound that was
        // actually resolved.
        watch.played(url, name, kind)
        return mapper.writeValueAsString(
            linkedMapOf(
                "playing" to name,
                "note" to
                    "It is playing to the person now, before your answer is read aloud. " +
                    "You have not heard it, so say what it is rather than how it sounds; " +
                    "if they talk over it, it stops.",
            ),
        )
    }

    /**
     * `contentType` is null when the scratch store gives the content no kind.
     */
    private data class Held(val bytes: ByteArray, val contentType: String?)

    /**
     * The scratch copy [key] names, in the session the conversation runs in.
     */
    private fun held(
        chat: ChatSession,
        key: String,
    ): Held? {
        /**
         * The session is reloaded by id so its stored `llmSessionId` is used. It falls back to the
         * passed object when that has no id or no saved row.
         */
        val session = chat.id?.let { sessions.findByIdOrNull(it) } ?: chat
        /**
         * A conversation without a model session has no scratch files, which is treated the same
         * as nothing being kept under the key.
         */
        val llmSessionId = session.llmSessionId ?: return null
        val content = scratch.content(llmSessionId, key) ?: return null
        return Held(content.bytes(), content.kind?.contentType)
    }

    private fun nothingUnder(
        chat: ChatSession,
        key: String,
    ): String {
        val session = chat.id?.let { sessions.findByIdOrNull(it) } ?: chat
        // The scratch store words the refusal; the default text is passed in, and `llmSessionId`
        // may be null here.
        return scratch.nothingUnder(session.llmSessionId, key, "Nothing in this conversation is kept under \"$key\".")
    }

    /**
     * Files [bytes] under the conversation, where the conversation keeps
     * its files, and records it for the reply.
     *
     * @return  The attachment, or null where it is larger than an
     *   attachment may be.
     */
    private fun file(
        chat: ChatSession,
        name: String,
        bytes: ByteArray,
        contentType: String,
        watch: RoundWatch,
    ): ChatAttachment? {
        // The limit is in bytes, and the L literals make the product a Long. At 10 MB the limit is
        // 10,485,760: a file of exactly that size passes, and one byte more is refused.
        if (bytes.size > settings.maxFileSizeMb() * 1024L * 1024L) return null
        // Throws IllegalArgumentException for a conversation that has never been saved.
        val chatId = requireNotNull(chat.id)
        // `takeLast` keeps the end of the name, so a 300-character name loses its first 45
        // characters and keeps its extension. The store receives the full name, and it writes the
        // bytes before the row is saved.
        val attachment =
            ChatAttachment(
                workspaceId = chat.workspaceId,
                chatSessionId = chatId,
                filename = name.takeLast(MOST_NAME),
                contentType = contentType,
                sizeBytes = bytes.size.toLong(),
                location = store.put(chat.workspaceId, name, bytes),
                uploadedBy = chat.userId,
            ).apply {
                // Placed with the answer this turn is writing.
                messageIndex = chats.answerPlace(chatId)
            }
        // `save` assigns the id that `watch.filed` requires, so the watch is told only after the
        // save. The audit entry sits between the two.
        val saved = attachments.save(attachment)
        auditRecorder.record(
            chat.workspaceId,
            WorkspaceAuditCategory.CHAT,
            "An agent attached ${saved.filename} to a chat",
        )
        watch.filed(requireNotNull(saved.id), saved.filename, saved.contentType, saved.sizeBytes)
        return saved
    }

    /**
     * Quotes the configured limit in MB, as `file` compares it.
     */
    private fun tooLarge(name: String): String =
        "\"$name\" is larger than the " +
            "${settings.maxFileSizeMb()} MB an attachment may be."

    /**
     * Parameters and letter case are dropped first, so "Audio/MPEG; codecs=x" is compared as
     * "audio/mpeg". It must also be a type `AttachmentDownloads.SHOWABLE` lists.
     */
    private fun String.isAudible(): Boolean {
        val type = substringBefore(';').trim().lowercase()
        return type.startsWith("audio/") &&
            type in AttachmentDownloads.SHOWABLE
    }

    /**
     * Numbers are read as text, so an `attachmentId` of 42 or "42" both work. Missing, boolean,
     * object and array nodes give null, as does a value that is empty after trimming.
     */
    private fun JsonNode.text(field: String): String? =
        path(field)
            .let { node ->
                if (node.isNumber) node.asString() else if (node.isString) node.stringValue() else null
            }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * A refusal is returned as the tool's result rather than thrown, so the model can read why and
     * try again.
     */
    private fun refuse(why: String): String = mapper.writeValueAsString(mapOf("error" to why))

    /**
     * The names here are the JSON fields `run` reads and the tool names `handles` matches, so
     * renaming one changes what the model must send.
     */
    companion object {
        const val KEY = "contentKey"
        const val NAME = "name"
        const val ATTACHMENT = "attachmentId"
        const val ATTACH = "chat_attach_file"
        const val PLAY = "audio_play"

        /**
         * The format a MIDI file to be played is rendered to.
         */
        private const val RENDERED = "mp3"

        /**
         * How much of a file name is kept.
         */
        private const val MOST_NAME = 255

        /**
         * The tool that attaches a scratch file to the answer.
         */
        val ATTACHING =
            ToolSpec(
                name = ATTACH,
                description =
                    "Attaches a file a tool made to your answer in this conversation, where the person can " +
                        "open, play or download it: a song or a sound you rendered, a MIDI file, a PDF, an " +
                        "archive - anything kept under a $KEY. A sound gets a player and a MIDI file a Play button.",
                parameters =
                    listOf(
                        ToolParameterSpec(
                            KEY,
                            "The $KEY the tool that made the file answered.",
                            required = true,
                        ),
                        ToolParameterSpec(
                            NAME,
                            "What to call the file, extension and all, like sunrise.mp3. The key where not given.",
                        ),
                    ),
                completesTurn = true,
            )

        // Both parameters are optional here; `play` itself refuses a call that gives neither.
        val PLAYING =
            ToolSpec(
                name = PLAY,
                description =
                    "Plays a sound to the person now, through their speakers, in this voice conversation - " +
                        "a song or melody you made, or a sound or MIDI file they attached - before your answer " +
                        "is read aloud. A MIDI file is rendered to sound first. Give a $KEY a tool made, or the " +
                        "$ATTACHMENT of a file in this conversation. It stops if they talk over it.",
                parameters =
                    listOf(
                        ToolParameterSpec(
                            KEY,
                            "The $KEY of a sound or a MIDI file in this conversation.",
                        ),
                        ToolParameterSpec(
                            ATTACHMENT,
                            "The id of a sound or MIDI file attached to this conversation, instead of a key.",
                        ),
                    ),
                completesTurn = true,
            )
    }
    }
