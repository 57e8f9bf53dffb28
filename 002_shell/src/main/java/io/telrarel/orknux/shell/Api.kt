package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI
import java.nio.file.Path
import java.time.OffsetDateTime

/**
 * The Orknux API as the Shell speaks it: GraphQL for reads and mutations,
 * and REST for the session, uploads, sound, interrupts and the
 * compatibility check.
 */
class Api(val client: OrknuxClient) {

    /** The signed-in session, or null when the reply is not ok. */
    fun me(): JsonNode? {
        val reply = client.get("/api/session")
        return if (reply.ok) reply.json() else null
    }

    fun workspaces(): List<Workspace> {
        val data = client.graphql(
            "query Workspaces(${'$'}page: Int, ${'$'}size: Int) { workspaces(page: ${'$'}page, size: ${'$'}size) { content { id name commandMarker commandMarkerDefault } } }",
            vars("page" to 0, "size" to 200)
        )
        // Only the first page of up to 200 workspaces is read; any beyond that are not returned.
        return list(data["workspaces"], "content").map(::workspaceOf)
    }

    fun workspace(id: String): Workspace? {
        val data = client.graphql(
            "query Workspace(${'$'}id: ID!) { workspace(id: ${'$'}id) { id name commandMarker commandMarkerDefault } }",
            vars("id" to id)
        )
        val node = data["workspace"]
        return if (node == null || node.isNull) null else workspaceOf(node)
    }

    private fun workspaceOf(node: JsonNode) = Workspace(
        id = str(node, "id")!!,
        name = str(node, "name") ?: "workspace",
        commandMarker = str(node, "commandMarker")?.ifEmpty { null }
            ?: str(node, "commandMarkerDefault")?.ifEmpty { null }
    )

    fun agents(workspaceId: String): List<Agent> {
        val data = client.graphql(
            "query WorkspaceAgents(${'$'}workspaceId: ID!, ${'$'}page: Int!, ${'$'}size: Int!) { workspaceAgents(workspaceId: ${'$'}workspaceId, page: ${'$'}page, size: ${'$'}size) { content { id name description enabled skillCatalogs hiddenSkills } } }",
            vars("workspaceId" to workspaceId, "page" to 0, "size" to 200)
        )
        // Only the first 200 agents are read. An agent without an enabled field counts as enabled.
        return list(data["workspaceAgents"], "content").map {
            Agent(
                id = str(it, "id")!!,
                name = str(it, "name") ?: "agent",
                description = str(it, "description"),
                enabled = bool(it, "enabled") ?: true,
                skillCatalogs = strings(it, "skillCatalogs"),
                hiddenSkills = strings(it, "hiddenSkills")
            )
        }
    }

    // --- chats -----------------------------------------------------------

    /** A new chat, opened as SHELL. */
    fun startChat(workspaceId: String, agentId: String?): Chat {
        val input = Json.obj().put("workspaceId", workspaceId).put("openedIn", ORIGIN)
        agentId?.let { input.put("agentId", it) }
        val selection = "mutation StartChat(${'$'}input: StartChatInput!) { startChat(input: ${'$'}input) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }"
        try {
            return chatOf(client.graphql(selection, Json.obj().set("input", input))["startChat"])
        } catch (refused: OrknuxException) {
            // A server that does not know openedIn refuses the field; retry without it.
            if (!(refused.message ?: "").contains("openedIn")) throw refused
            input.remove("openedIn")
            // Set once and never cleared, so after the first refused openedIn it stays true for
            // the life of this Api, even if a later server accepts the field.
            startedWithoutOrigin = true
            return chatOf(client.graphql(selection, Json.obj().set("input", input))["startChat"])
        }
    }

    /** Set when the server refused openedIn, so [startChat] opened the chat without an origin. */
    @Volatile
    var startedWithoutOrigin = false
        private set

    fun chats(workspaceId: String): List<Chat> {
        val data = client.graphql(
            "query ChatSessions(${'$'}workspaceId: ID!) { chatSessions(workspaceId: ${'$'}workspaceId) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("workspaceId" to workspaceId)
        )
        // chatSessions sits directly under data, unlike the paged queries that wrap results in
        // content.
        return list(data, "chatSessions").map(::chatOf)
    }

    /** One chat, fresh. */
    fun chat(id: String): Chat? {
        val data = client.graphql(
            "query ChatSession(${'$'}id: ID!) { chatSession(id: ${'$'}id) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("id" to id)
        )
        val node = data["chatSession"]
        return if (node == null || node.isNull) null else chatOf(node)
    }

    fun messages(id: String): List<Message> {
        val data = client.graphql(
            "query ChatMessages(${'$'}id: ID!) { chatMessages(id: ${'$'}id) { role content thinking thinkingMillis at } }",
            vars("id" to id)
        )
        // A message without role or content gets "" rather than null; thinking and at stay null
        // when absent.
        return list(data, "chatMessages").map {
            Message(
                role = str(it, "role") ?: "",
                content = str(it, "content") ?: "",
                thinking = str(it, "thinking"),
                thinkingMillis = long(it, "thinkingMillis"),
                at = str(it, "at")
            )
        }
    }

    /**
     * What the engine behind a running session is writing right now. Null
     * when the server has nothing for it or the reply cannot be read; it
     * never throws.
     */
    fun sessionWriting(id: String): SessionWriting? = runCatching {
        val data = client.graphql(
            "query Writing(${'$'}id: ID!) { llmSessionWriting(id: ${'$'}id) { tool chars since promptTotal promptCached promptProcessed } }",
            vars("id" to id)
        )
        val node = data["llmSessionWriting"]
        // A missing field or a JSON-null node gives null here.
        if (node == null || node.isNull) null
        else SessionWriting(
            tool = str(node, "tool"),
            chars = (long(node, "chars") ?: 0).toInt(),
            // An unreadable instant leaves since null rather than dropping the line.
            since = str(node, "since")?.let {
                runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            },
            promptTotal = double(node, "promptTotal")?.toLong(),
            promptCached = double(node, "promptCached")?.toLong(),
            promptProcessed = double(node, "promptProcessed")?.toLong()
        )
    }.getOrNull()

    /**
     * Say something while a turn runs. The slot is the chat's, not the
     * client's: every window on this chat reads it.
     */
    fun postDuringTurn(chatId: String, text: String) {
        client.graphql(
            "mutation PostDuringTurn(${'$'}id: ID!, ${'$'}text: String!) { postChatMessageDuringTurn(id: ${'$'}id, text: ${'$'}text) }",
            vars("id" to chatId, "text" to text)
        )
    }

    /**
     * Say something to a session while its turn runs. False means the
     * session had no turn to deliver to.
     */
    fun postDuringSession(sessionId: String, text: String): Boolean = bool(
        client.graphql(
            "mutation PostDuringSession(${'$'}id: ID!, ${'$'}text: String!) { postSessionMessageDuringTurn(id: ${'$'}id, text: ${'$'}text) }",
            vars("id" to sessionId, "text" to text)
        ),
        "postSessionMessageDuringTurn"
    ) ?: false

    /** Whether the Claude Code engine is available on this server and connected. Null when unreadable. */
    fun claudeCode(): ClaudeCodeStatus? = runCatching {
        // Any failure, whether the server is unreachable or the field unknown, gives null; a
        // missing availability or connection reads as false.
        val node = client.graphql("query { claudeCodeChat { available reason connected } }")["claudeCodeChat"]
        if (node == null) null
        else ClaudeCodeStatus(bool(node, "available") ?: false, str(node, "reason"), bool(node, "connected") ?: false)
    }.getOrNull()

    /** Choose Claude Code for this chat. */
    fun chooseClaudeCode(chatId: String): Chat = chatOf(
        client.graphql(
            "mutation ChooseChatClaudeCode(${'$'}id: ID!) { chooseChatClaudeCode(id: ${'$'}id) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("id" to chatId)
        )["chooseChatClaudeCode"]
    )

    fun chooseAgent(chatId: String, agentId: String): Chat = chatOf(
        client.graphql(
            "mutation ChooseChatAgent(${'$'}id: ID!, ${'$'}agentId: ID!) { chooseChatAgent(id: ${'$'}id, agentId: ${'$'}agentId) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("id" to chatId, "agentId" to agentId)
        )["chooseChatAgent"]
    )

    /** Set the chat's mode on the server. */
    fun setMode(chatId: String, mode: String): Chat = chatOf(
        client.graphql(
            "mutation SetChatMode(${'$'}id: ID!, ${'$'}mode: ChatMode!) { setChatMode(id: ${'$'}id, mode: ${'$'}mode) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("id" to chatId, "mode" to mode)
        )["setChatMode"]
    )

    /** Reasoning effort for this chat, or null to fall back to the default. */
    fun setEffort(chatId: String, effort: String?): Chat = chatOf(
        client.graphql(
            "mutation SetChatReasoningEffort(${'$'}id: ID!, ${'$'}effort: String) { setChatReasoningEffort(id: ${'$'}id, effort: ${'$'}effort) { id workspaceId title agentId agentName lastMessageAt createdAt spentInputTokens spentOutputTokens spentCachedInputTokens mode llmSessionId reasoningEffort } }",
            vars("id" to chatId, "effort" to effort)
        )["setChatReasoningEffort"]
    )

    /** The effort levels this chat offers, as the server lists them. */
    fun efforts(chatId: String): List<String> = strings(
        client.graphql(
            "query ChatEffort(${'$'}id: ID!) { chatSession(id: ${'$'}id) { reasoningEffort reasoningEfforts } }",
            vars("id" to chatId)
        )["chatSession"],
        "reasoningEfforts"
    )

    // --- uploads and sound -----------------------------------------------

    /** Upload one file as a workspace attachment, sent in the `files` part. */
    fun upload(workspaceId: String, file: Path): Attachment {
        val reply = client.upload("/api/workspaces/$workspaceId/attachments", "files", file)
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.body), reply.status)
        // Only the first kept attachment is used; an empty list is an error naming the file.
        val kept = list(reply.json(), "attachments").firstOrNull()
            ?: throw OrknuxException("The server kept nothing of ${file.fileName}.")
        return Attachment(
            id = long(kept, "id") ?: str(kept, "id")!!.toLong(),
            filename = str(kept, "filename") ?: file.fileName.toString(),
            contentType = str(kept, "contentType"),
            sizeBytes = long(kept, "sizeBytes") ?: 0
        )
    }

    /** Upload picture bytes as a workspace attachment. */
    fun uploadPicture(workspaceId: String, filename: String, contentType: String, bytes: ByteArray): Attachment {
        val reply = client.uploadBytes("/api/workspaces/$workspaceId/attachments", "files", filename, contentType, bytes)
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.body), reply.status)
        val kept = list(reply.json(), "attachments").firstOrNull()
            ?: throw OrknuxException("The server kept nothing of $filename.")
        return Attachment(
            id = long(kept, "id") ?: str(kept, "id")!!.toLong(),
            filename = str(kept, "filename") ?: filename,
            contentType = str(kept, "contentType"),
            sizeBytes = long(kept, "sizeBytes") ?: bytes.size.toLong()
        )
    }

    /**
     * Bring a picture down by its address. An address on this server is
     * fetched through this client; any other is fetched from its own origin.
     */
    fun picture(url: String): Picture {
        val path = if (url.startsWith(client.server)) url.removePrefix(client.server) else url
        val reply = if (path.startsWith("http://") || path.startsWith("https://")) {
            // Another origin, fetched by a client of its own.
            val uri = URI(path)
            val head = uri.scheme + "://" + uri.rawAuthority
            OrknuxClient(head).bytes((uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: ""), null)
        } else {
            client.bytes(if (path.startsWith("/")) path else "/$path", null)
        }
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.text), reply.status)
        // The bytes decide first; the declared content type is used only when sniffing fails, cut
        // at ';' so "image/png; charset=x" gives "image/png", and only when it starts with image/.
        val type = Pictures.sniff(reply.bytes)
            ?: reply.contentType?.substringBefore(';')?.takeIf { it.startsWith("image/") }
            ?: throw OrknuxException("That is not a picture (${reply.contentType ?: "no type given"}).")
        return Picture(reply.bytes, type)
    }

    /** What is running for the lobby's tree: the others in the family. */
    fun subagents(llmSessionId: String): List<Subagent> {
        val family = list(
            client.graphql(
                "query Family(${'$'}id: ID!) { llmSessionFamily(id: ${'$'}id) { id title main depth active working } }",
                vars("id" to llmSessionId)
            ),
            "llmSessionFamily"
        ).filter { bool(it, "main") != true && str(it, "id") != llmSessionId }
        return family.map { member ->
            val id = str(member, "id")!!
            // A member whose detail cannot be read still appears, with the agent name "agent",
            // zero tokens and no cost.
            val detail = runCatching {
                client.graphql(
                    "query Session(${'$'}id: ID!) { llmSession(id: ${'$'}id) { id title active working agentDetails { agent } spent { inputTokens outputTokens cost } } }",
                    vars("id" to id)
                )["llmSession"]
            }.getOrNull()
            Subagent(
                sessionId = id,
                agent = str(detail?.get("agentDetails"), "agent") ?: "agent",
                about = str(member, "title") ?: str(detail, "title") ?: "",
                active = bool(member, "active") ?: (bool(detail, "active") ?: false),
                working = bool(member, "working") ?: false,
                depth = (long(member, "depth") ?: 1).toInt(),
                inputTokens = double(detail?.get("spent"), "inputTokens")?.toLong() ?: 0,
                outputTokens = double(detail?.get("spent"), "outputTokens")?.toLong() ?: 0,
                cost = str(detail?.get("spent"), "cost")
            )
        }
    }

    /**
     * The questions a working agent has put to the person and is waiting
     * on: the session's requests that have no choice yet. Empty when they
     * cannot be read.
     */
    fun openQuestions(llmSessionId: String): List<PersonQuestion> = runCatching {
        val rows = list(
            client.graphql(
                "query Questions(${'$'}id: ID!) { sessionRequests(sessionId: ${'$'}id) { id kind askedBy question chosen multiple allowsText options { id label description } items { name description } } }",
                vars("id" to llmSessionId)
            ),
            "sessionRequests"
        )
        // A request with any chosen value is already answered and is left out.
        rows.filter { str(it, "chosen") == null }.map { q ->
            PersonQuestion(
                id = str(q, "id")!!,
                kind = str(q, "kind") ?: "",
                askedBy = str(q, "askedBy"),
                question = str(q, "question") ?: "",
                options = list(q, "options").map {
                    RequestOption(str(it, "id")!!, str(it, "label") ?: "", str(it, "description"))
                },
                items = list(q, "items")
                    .map { listOfNotNull(str(it, "name"), str(it, "description")).joinToString(" - ") },
                multiple = bool(q, "multiple") ?: false,
                allowsText = bool(q, "allowsText") ?: false
            )
        }
    }.getOrDefault(emptyList())

    /** Answer an open question. The options of a multiple choice travel as an array. */
    fun answerQuestion(id: String, options: List<String>, text: String?, multiple: Boolean) {
        val variables = Json.obj().put("id", id)
        // A multiple choice sends every option in the options array; a single choice sends only
        // the first option, or none when the list is empty.
        if (multiple) {
            val node = variables.putArray("options")
            options.forEach { node.add(it) }
        } else {
            // With an empty list and a single choice no option variable is sent at all, so only
            // text, if given, answers the request.
            options.firstOrNull()?.let { variables.put("option", it) }
        }
        text?.let { variables.put("text", it) }
        client.graphql(
            "mutation Answer(${'$'}id: ID!, ${'$'}option: String, ${'$'}options: [String!], ${'$'}text: String) { answerRequest(id: ${'$'}id, option: ${'$'}option, options: ${'$'}options, text: ${'$'}text) { id } }",
            variables
        )
    }

    fun session(id: String): Subagent? = runCatching {
        val detail = client.graphql(
            "query Session(${'$'}id: ID!) { llmSession(id: ${'$'}id) { id title active working agentDetails { agent } spent { inputTokens outputTokens cost } } }",
            vars("id" to id)
        )["llmSession"] ?: return null
        Subagent(
            sessionId = id,
            agent = str(detail["agentDetails"], "agent") ?: "agent",
            about = str(detail, "title") ?: "",
            active = bool(detail, "active") ?: false,
            working = bool(detail, "working") ?: false,
            depth = 0,
            inputTokens = double(detail["spent"], "inputTokens")?.toLong() ?: 0,
            outputTokens = double(detail["spent"], "outputTokens")?.toLong() ?: 0,
            cost = str(detail["spent"], "cost")
        )
    }.getOrNull()

    /** The lines this session has written, oldest first. */
    fun sessionLines(sessionId: String, size: Int = 200): List<SessionLine> {
        val data = client.graphql(
            "query Events(${'$'}sessionId: ID!, ${'$'}size: Int, ${'$'}ascending: Boolean) { llmSessionEvents(sessionId: ${'$'}sessionId, page: 0, size: ${'$'}size, ascending: ${'$'}ascending) { content { kind actor content result millis } } }",
            Json.obj().put("sessionId", sessionId).put("size", size).put("ascending", true)
        )
        // Only the first page is read, so at most size lines come back, the oldest ones because
        // ascending is true.
        return list(data["llmSessionEvents"], "content").map {
            SessionLine(
                kind = str(it, "kind") ?: "",
                actor = str(it, "actor"),
                content = str(it, "content") ?: "",
                result = str(it, "result"),
                millis = double(it, "millis")?.toLong()
            )
        }
    }

    // --- skills ----------------------------------------------------------

    /**
     * The skills a person may run in a chat: the workspace's enabled skills
     * and those plugins carry, scoped to the agent's catalogs and hidden
     * skills when an agent is given, one per key.
     */
    fun skills(workspaceId: String, agent: Agent?): List<Skill> {
        // Catalog names by id; an unreadable list leaves the names empty.
        val catalogs: Map<String, String> = runCatching {
            // Every catalog must have an id, or the whole map is dropped and every workspace skill
            // gets the catalog "".
            list(
                client.graphql(
                    "query SkillCatalogs(\$workspaceId: ID!) { skillCatalogs(workspaceId: \$workspaceId) { id name } }",
                    vars("workspaceId" to workspaceId)
                ),
                "skillCatalogs"
            ).associate { str(it, "id")!! to (str(it, "name") ?: "") }
        }.getOrDefault(emptyMap())

        val out = mutableListOf<Skill>()
        list(
            client.graphql(
                "query WorkspaceSkills(${'$'}workspaceId: ID!, ${'$'}page: Int!, ${'$'}size: Int!) { workspaceSkills(workspaceId: ${'$'}workspaceId, page: ${'$'}page, size: ${'$'}size) { content { key name description enabled catalogId } } }",
                vars("workspaceId" to workspaceId, "page" to 0, "size" to 200)
            )["workspaceSkills"],
            "content"
        ).forEach {
            // Only an explicit false drops a skill; a missing or null enabled keeps it.
            if (bool(it, "enabled") == false) return@forEach
            out.add(
                Skill(
                    key = str(it, "key") ?: return@forEach,
                    name = str(it, "name") ?: "",
                    description = str(it, "description"),
                    catalog = catalogs[str(it, "catalogId")] ?: "",
                    plugin = null
                )
            )
        }

        // Skills a plugin carries name the plugin beside the entry. Failing
        // to read them leaves the workspace skills alone.
        runCatching {
            list(
                client.graphql(
                    "query PluginSkillCatalogs { pluginSkillCatalogs { name plugin skills { name key description } } }"
                ),
                "pluginSkillCatalogs"
            ).forEach { catalog ->
                list(catalog, "skills").forEach {
                    out.add(
                        Skill(
                            key = str(it, "key") ?: return@forEach,
                            name = str(it, "name") ?: "",
                            description = str(it, "description"),
                            catalog = str(catalog, "name") ?: "",
                            plugin = str(catalog, "plugin")
                        )
                    )
                }
            }
        }

        // With an agent: the built-in catalog and the agent's own catalogs,
        // minus its hidden skills. Without one: everything but plugin skills,
        // except those in the built-in catalog.
        val me = agent
        // Without an agent, a plugin skill survives only when its catalog is named
        // BUILT_IN_SKILLS; every workspace skill has plugin null and survives whatever its
        // catalog.
        val filtered = if (me == null) {
            out.filter { it.plugin == null || it.catalog == BUILT_IN_SKILLS }
        } else {
            // Catalogs are matched by name, not id: a workspace skill's catalog is the name looked
            // up from catalogId, or "" when that lookup failed, so an unreadable catalog list
            // leaves only built-in and hidden-filtered matches on "".
            out.filter {
                (it.catalog == BUILT_IN_SKILLS || it.catalog in me.skillCatalogs) && it.key !in me.hiddenSkills
            }
        }
        val seen = mutableSetOf<String>()
        // The first skill for each key wins, compared case-insensitively: "Plan" and "plan" count
        // as one. Workspace skills were added before plugin skills, so a workspace skill shadows a
        // plugin skill with the same key.
        return filtered.filter { seen.add(it.key.lowercase()) }
    }

    // --- voice -----------------------------------------------------------

    /**
     * The workspace's voice settings. A server that refuses the voice
     * fields is asked again for the two models alone.
     */
    fun voiceSettings(workspaceId: String): VoiceSettings {
        val full = "query WorkspaceVoice(${'$'}id: ID!) { workspace(id: ${'$'}id) { " +
            "id transcriptionModelId speechModelId " +
            "voicePauseEndsTurnMs voiceSpeechOverRoomPercent " +
            "voiceUnattendedMicrophoneMs voiceBargeInMs " +
            "voiceBargeInWhileThinking voiceSpeechChunking } }"
        val node = try {
            client.graphql(full, vars("id" to workspaceId))["workspace"]
        } catch (refused: OrknuxException) {
            // An older server that does not know the voice fields.
            if (!(refused.message ?: "").contains("voice", ignoreCase = true)) throw refused
            client.graphql(
                "query WorkspaceVoice(${'$'}id: ID!) { workspace(id: ${'$'}id) { id transcriptionModelId speechModelId } }",
                vars("id" to workspaceId)
            )["workspace"]
        }
        // A missing or JSON-null workspace is an error here, unlike workspace(), which returns
        // null.
        if (node == null || node.isNull) throw OrknuxException("This workspace could not be read.")
        return VoiceSettings(
            transcriptionModelId = str(node, "transcriptionModelId"),
            speechModelId = str(node, "speechModelId"),
            pauseEndsTurnMillis = long(node, "voicePauseEndsTurnMs")?.toInt(),
            speechOverRoomPercent = long(node, "voiceSpeechOverRoomPercent")?.toInt(),
            unattendedMicrophoneMillis = long(node, "voiceUnattendedMicrophoneMs")?.toInt(),
            bargeInMillis = long(node, "voiceBargeInMs")?.toInt(),
            bargeInWhileThinking = bool(node, "voiceBargeInWhileThinking"),
            speechChunking = str(node, "voiceSpeechChunking") ?: "SENTENCE"
        )
    }

    /** A WAV recording turned into text. */
    fun transcribe(workspaceId: String, wav: ByteArray): String {
        val reply = client.uploadBytes(
            "/api/workspaces/$workspaceId/transcription", "audio", "speech.wav", "audio/wav", wav
        )
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.body), reply.status)
        // A reply without text gives "" rather than failing.
        return str(reply.json(), "text") ?: ""
    }

    /** The audio bytes and what the server says they are. */
    fun speak(workspaceId: String, text: String): Pair<ByteArray, String?> {
        // The text goes as a JSON body; the reply is the raw audio with its declared type,
        // possibly null.
        val reply = client.bytes("/api/workspaces/$workspaceId/speech", Json.obj().put("text", text))
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.text), reply.status)
        return reply.bytes to reply.contentType
    }

    /**
     * A sound this server holds, by its address, and what the server says
     * it is. An address on another site is refused.
     */
    fun sound(url: String): Pair<ByteArray, String?> {
        val path = if (url.startsWith(client.server)) url.removePrefix(client.server) else url
        // Unlike picture, a sound on another origin is never fetched; only paths on this server
        // are.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            throw OrknuxException("That sound is on another site, which the Shell does not fetch.")
        }
        val reply = client.bytes(if (path.startsWith("/")) path else "/$path", null)
        if (!reply.ok) throw OrknuxException(OrknuxClient.refusalOf(reply.status, reply.text), reply.status)
        return reply.bytes to reply.contentType
    }

    // --- REST ------------------------------------------------------------

    /** Interrupt the running turn. */
    fun interrupt(chatId: String) {
        client.post("/api/chats/$chatId/interrupt", null)
    }

    /**
     * Whether this exact version is welcome here, with the server's reason;
     * null when the server cannot be asked or its reply cannot be read.
     */
    fun compatibility(): Pair<Boolean, String?>? {
        // Any failure to reach the server, a non-ok status or an unreadable body yields null
        // rather than an answer.
        val reply = runCatching {
            client.get("/api/client/compatibility?client=" + OrknuxClient.encode(Version.VERSION))
        }.getOrNull() ?: return null
        if (!reply.ok) return null
        val body = runCatching { reply.json() }.getOrNull() ?: return null
        // A body without compatible counts as compatible, so only an explicit false turns this
        // version away.
        return (bool(body, "compatible") ?: true) to str(body, "reason")
    }

    // --- helpers ---------------------------------------------------------

    private fun chatOf(node: JsonNode) = Chat(
        id = str(node, "id")!!,
        workspaceId = str(node, "workspaceId") ?: "",
        title = str(node, "title") ?: "New chat",
        agentId = str(node, "agentId"),
        agentName = str(node, "agentName"),
        lastMessageAt = str(node, "lastMessageAt"),
        inputTokens = long(node, "spentInputTokens") ?: 0,
        outputTokens = long(node, "spentOutputTokens") ?: 0,
        cachedInputTokens = long(node, "spentCachedInputTokens") ?: 0,
        mode = str(node, "mode") ?: "DEFAULT",
        llmSessionId = str(node, "llmSessionId"),
        reasoningEffort = str(node, "reasoningEffort")
    )

    companion object {
        /** Where this Shell's chats are opened. */
        const val ORIGIN = "SHELL"

        /** The server's built-in catalog, offered to every agent. */
        const val BUILT_IN_SKILLS = "orknux_skills"

        /** The fields a chat is read with. */
        const val CHAT_FIELDS =
            "id workspaceId title agentId agentName lastMessageAt createdAt " +
            "spentInputTokens spentOutputTokens spentCachedInputTokens " +
            "mode llmSessionId reasoningEffort"

        /** GraphQL variables from a small map: nulls stay null, numbers stay numbers. */
        fun vars(vararg pairs: Pair<String, Any?>): JsonNode {
            val node = Json.obj()
            pairs.forEach { (key, value) ->
                when (value) {
                    // A null value is sent as JSON null, which for setEffort clears the effort
                    // back to the default.
                    null -> node.putNull(key)
                    is Int -> node.put(key, value)
                    is Long -> node.put(key, value)
                    is Boolean -> node.put(key, value)
                    else -> node.put(key, value.toString())
                }
            }
            return node
        }
    }
}
