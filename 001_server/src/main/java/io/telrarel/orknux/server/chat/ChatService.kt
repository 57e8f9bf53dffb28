package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.agent.Agent
import io.telrarel.orknux.server.agent.AgentRepository
import io.telrarel.orknux.server.agent.AgentSkillRepository
import io.telrarel.orknux.server.agent.GrantedSkill
import io.telrarel.orknux.server.agent.ResolvedSkills
import io.telrarel.orknux.server.agent.SkillCatalogRepository
import io.telrarel.orknux.server.attachment.AttachmentNotFoundException
import io.telrarel.orknux.server.attachment.ChatAttachment
import io.telrarel.orknux.server.attachment.ChatAttachmentRepository
import io.telrarel.orknux.server.attachment.ChatAttachmentShelf
import io.telrarel.orknux.server.attachment.ChatAttachments
import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.attachment.view
import io.telrarel.orknux.server.claude.ClaudeCodeChats
import io.telrarel.orknux.server.claude.ClaudeCodeUnavailableException
import io.telrarel.orknux.server.flag.ConcealingWatch
import io.telrarel.orknux.server.llm.LlmSessionRecorder
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.llm.SessionInbox
import io.telrarel.orknux.server.llm.SessionSpend
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.trigger.Commands
import io.telrarel.orknux.server.trigger.ProgressCommands
import io.telrarel.orknux.server.usage.PromptSource
import io.telrarel.orknux.server.usage.Prompter
import io.telrarel.orknux.server.usage.Prompting
import io.telrarel.orknux.server.workspace.WorkspaceRepository
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import org.springframework.ai.chat.memory.ChatMemoryRepository
import org.springframework.ai.chat.messages.AssistantMessage
import org.springframework.ai.chat.messages.Message
import org.springframework.ai.chat.messages.MessageType
import org.springframework.ai.chat.messages.SystemMessage
import org.springframework.ai.chat.messages.UserMessage
import org.springframework.beans.factory.ObjectProvider
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/**
 * The hub of chats: a person's chats in a workspace, what was said in them, and their turns. A
 * chat's words are kept in the chat memory under its conversation id; each turn runs in the
 * background as a [ChatGeneration] that its readers stream, and its agent answers through
 * [AgentRounds] in the chat's LLM session, where every step is written.
 */
@Service
class ChatService(
    private val chats: ChatSessionRepository,
    private val agents: AgentRepository,
    private val models: LlmModelRepository,
    private val sessions: LlmSessionRepository,
    private val workspaces: WorkspaceRepository,
    private val history: ChatMemoryRepository,
    private val thinking: ChatMessageThinkingRepository,
    private val ownership: ChatOwnership,
    private val access: WorkspaceAccess,
    private val generations: ChatGenerations,
    private val rounds: AgentRounds,
    private val compaction: ChatCompaction,
    private val recorder: LlmSessionRecorder,
    private val inbox: SessionInbox,
    private val client: ModelChatClient,
    private val links: ItemLinks,
    private val settings: InstallationSettings,
    private val spend: SessionSpend,
    private val attachments: ChatAttachmentRepository,
    private val pictures: ChatAttachments,
    private val shelf: ChatAttachmentShelf,
    private val audios: ObjectProvider<ChatAudios>,
    private val videos: ObjectProvider<ChatVideos>,
    private val claudeCode: ObjectProvider<ClaudeCodeChats>,
    private val chatSettings: ChatProperties,
    private val skillCatalogs: SkillCatalogRepository,
    private val skills: AgentSkillRepository,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /** One lock a chat, so two turns can't start in it at once. */
    private val starting = ConcurrentHashMap<Long, Any>()

    fun session(id: Long): ChatSession? = chats.findByIdOrNull(id)

    /** The chat holding the LLM session [llmSessionId], if any. */
    fun ofSession(llmSessionId: Long): ChatSession? = chats.findFirstByLlmSessionId(llmSessionId)

    /** The chat [id] if it is the signed-in person's, else not found. */
    fun owned(id: Long): ChatSession = ownership.requireOwn(session(id) ?: throw ChatSessionNotFoundException(id))

    /** The LLM session a review of [chat] rates, once the chat has had an answer. */
    fun reviewSession(chat: ChatSession): Long? = chat.llmSessionId
        ?.takeIf { history.findByConversationId(chat.conversationId).any { it.messageType == MessageType.ASSISTANT } }

    /** The session a goal of the chat [chatId] runs in. */
    fun goalSession(chatId: Long): Long? = session(chatId)?.llmSessionId

    /** The model that answers [session]: its agent's, else the chat's own. */
    fun modelAnswering(session: ChatSession): Long? = session.agentId?.let { agents.findByIdOrNull(it) }?.modelId ?: session.modelId

    /** The place the next answer of the chat takes among its messages. */
    fun answerPlace(chatId: Long): Int = session(chatId)?.let { history.findByConversationId(it.conversationId).size } ?: 0

    /** Opens a chat for the signed-in person, with the agent asked for, else the workspace's first enabled one. */
    fun start(input: StartChatInput): ChatSession {
        access.requireVisible(input.workspaceId)
        if (!settings.chatEnabled()) throw ChatDisabledException()
        val agent = input.agentId?.let { id ->
            agents.findByIdOrNull(id)?.takeIf { it.workspaceId == input.workspaceId } ?: throw ChatAgentUnusableException("There is no agent $id in this workspace")
        } ?: agents.findByWorkspaceId(input.workspaceId, org.springframework.data.domain.Sort.by("name")).firstOrNull { it.enabled && !it.temporary }
        val conversation = UUID.randomUUID().toString()
        val chat = ChatSession(
            workspaceId = input.workspaceId,
            userId = ownership.person(),
            conversationId = conversation,
            agentId = agent?.id,
            modelId = agent?.modelId,
            title = input.title?.trim()?.ifEmpty { null },
            openedIn = input.openedIn,
        )
        chat.llmSessionId = input.llmSessionId?.also { id ->
            sessions.findByIdOrNull(id)?.takeIf { it.workspaceId == input.workspaceId } ?: throw ChatLlmSessionUnusableException("There is no session $id in this workspace")
        } ?: recorder.open(input.workspaceId, CHAT_PREFIX, conversation)
        return chats.save(chat)
    }

    fun sidebar(workspaceId: Long): List<ChatSession> {
        access.requireVisible(workspaceId)
        return chats.sidebar(workspaceId, ownership.person())
    }

    fun chooseAgent(id: Long, agentId: Long): ChatSession {
        val chat = owned(id)
        val agent = agents.findByIdOrNull(agentId)?.takeIf { it.workspaceId == chat.workspaceId }
            ?: throw ChatAgentUnusableException("There is no agent $agentId in this workspace")
        if (!agent.enabled) throw ChatAgentUnusableException("${agent.name} is switched off")
        chat.agentId = agent.id
        chat.modelId = agent.modelId ?: chat.modelId
        chat.answeredBy = null
        return chats.save(chat)
    }

    /** The person's own Claude Code answers the chat from now on, while Claude Code chats are available. */
    fun chooseClaudeCode(id: Long): ChatSession {
        val chat = owned(id)
        if (!claudeCode.getObject().availability().available) throw ClaudeCodeUnavailableException()
        chat.answeredBy = ANSWERED_BY_CLAUDE_CODE
        return chats.save(chat)
    }

    fun setMode(id: Long, mode: ChatMode): ChatSession {
        val chat = owned(id)
        chat.mode = mode.takeIf { it != ChatMode.DEFAULT }
        return chats.save(chat)
    }

    fun setEffort(id: Long, effort: String?): ChatSession {
        val chat = owned(id)
        val wanted = effort?.trim()?.lowercase()?.ifEmpty { null }
        if (wanted != null && wanted !in EFFORTS) throw ChatModelUnusableException("Reasoning effort is one of ${EFFORTS.joinToString(", ")}")
        chat.reasoningEffort = wanted
        return chats.save(chat)
    }

    fun view(chat: ChatSession): ChatSessionView {
        val agent = chat.agentId?.let { agents.findByIdOrNull(it) }
        val spent = chat.llmSessionId?.let { sessions.findByIdOrNull(it) }
        val modelId = modelAnswering(chat)
        return ChatSessionView(
            id = requireNotNull(chat.id),
            workspaceId = chat.workspaceId,
            title = chat.title ?: NEW_CHAT,
            pinned = chat.pinned,
            modelId = modelId,
            modelName = modelId?.let { models.findByIdOrNull(it) }?.name,
            agentId = chat.agentId,
            agentName = agent?.name,
            llmSessionId = chat.llmSessionId,
            createdAt = chat.createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            lastMessageAt = chat.lastMessageAt?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            spentInputTokens = spent?.spentInputTokens ?: 0,
            spentOutputTokens = spent?.spentOutputTokens ?: 0,
            spentCachedInputTokens = spent?.spentCachedInputTokens ?: 0,
            spentPictures = 0,
            reasoningEffort = chat.reasoningEffort,
            mode = chat.mode ?: ChatMode.DEFAULT,
            answeredBy = chat.answeredBy,
        )
    }

    /** What was said in the chat, oldest first, with the thinking kept beside each answer. */
    fun messages(chat: ChatSession): List<ChatMessageView> {
        val thoughts = thinking.findByChatSessionId(requireNotNull(chat.id)).associateBy { it.messageIndex }
        val files = attachments.findByChatSessionId(requireNotNull(chat.id)).groupBy { it.messageIndex }
        return history.findByConversationId(chat.conversationId).mapIndexed { index, message ->
            ChatMessageView(
                role = message.messageType.name.lowercase(),
                content = message.text.orEmpty(),
                thinking = thoughts[index]?.thinking,
                thinkingMillis = thoughts[index]?.millis,
                attachments = files[index].orEmpty().map { it.view() },
            )
        }
    }

    /**
     * Starts a turn answering [text] and the files [attachmentIds] sent with it (the person's own,
     * uploaded in this workspace and not yet sent); its generation, for the caller to stream.
     */
    fun send(id: Long, text: String, voice: Boolean = false, attachmentIds: List<Long> = emptyList()): ChatGeneration {
        val chat = owned(id)
        if (!settings.chatEnabled()) throw ChatDisabledException()
        if (text.isBlank() && attachmentIds.isEmpty()) throw ChatMessageEmptyException()
        if (chat.answeredBy == ANSWERED_BY_CLAUDE_CODE) {
            if (attachmentIds.isNotEmpty()) throw ChatClaudeCodeFilesException()
            val generation = ChatGeneration(voice = voice)
            begin(chat, generation)
            Thread.ofVirtual().name("chat-${chat.id}-claude").start { claudeTurn(chat, generation, text) }
            return generation
        }
        val agent = answering(chat)
        // A turn already running reads the words before its next round, as postDuringTurn has it; its stream is given back.
        generations.current(id)?.takeIf { attachmentIds.isEmpty() && postDuringTurn(id, text) }?.let { return it }
        val attached = sendable(chat, attachmentIds)
        audios.getObject().refuseUnheard(chat, attached)
        videos.getObject().refuseUnwatchable(chat, attached)
        val generation = ChatGeneration(voice = voice)
        begin(chat, generation)
        // The files are bound to the place the message takes, before the turn writes it there.
        if (attached.isNotEmpty()) {
            val place = answerPlace(requireNotNull(chat.id))
            attached.forEach {
                it.chatSessionId = chat.id
                it.messageIndex = place
            }
            attachments.saveAll(attached)
        }
        Thread.ofVirtual().name("chat-${chat.id}").start { asOwner(chat) { turn(chat, agent, generation, listOf(text), woken = false, attached = attached) } }
        return generation
    }

    /** The attachments [ids] names, each the person's own upload in the chat's workspace and not yet sent; else not found. */
    private fun sendable(chat: ChatSession, ids: List<Long>): List<ChatAttachment> {
        val found = attachments.findAllById(ids.distinct()).associateBy { it.id }
        return ids.distinct().map { id ->
            found[id]?.takeIf { it.workspaceId == chat.workspaceId && it.uploadedBy == chat.userId && it.chatSessionId == null }
                ?: throw AttachmentNotFoundException(id)
        }
    }

    /**
     * Wakes [chat] with [arrived] (what fell due in its session, or a note) as a woken turn;
     * false when it has nothing to say, no agent to answer, or is answering already.
     */
    fun wake(chat: ChatSession, arrived: List<String>): Boolean {
        if (arrived.isEmpty()) return false
        val agent = runCatching { answering(chat) }.getOrNull() ?: return false
        val generation = ChatGeneration(woken = true)
        val id = requireNotNull(chat.id)
        synchronized(starting.computeIfAbsent(id) { Any() }) {
            if (generations.answering(id)) return false
            generations.register(id, generation)
        }
        Thread.ofVirtual().name("chat-${chat.id}-woken").start { asOwner(chat) { turn(chat, agent, generation, arrived, woken = true) } }
        return true
    }

    /** Says [text] to the turn running in chat [id], which reads it before its next round; false when none runs. */
    fun postDuringTurn(id: Long, text: String): Boolean {
        val chat = owned(id)
        if (text.isBlank()) throw ChatMessageEmptyException()
        val session = chat.llmSessionId ?: return false
        if (!generations.answering(id)) return false
        inbox.postArrived(session, text)
        return true
    }

    /** The turn of chat [id] to follow: the one running, else with [wait] the next one woken, within [FOLLOW_WAIT_MILLIS]. */
    fun follow(id: Long, wait: Boolean): ChatGeneration? {
        owned(id)
        generations.current(id)?.takeIf { !it.isOver() }?.let { return it }
        if (!wait) return null
        val until = System.currentTimeMillis() + FOLLOW_WAIT_MILLIS
        return generations.awaitWoken(id) { System.currentTimeMillis() > until }
    }

    fun interrupt(id: Long) {
        owned(id)
        generations.interrupt(id)
    }

    private fun answering(chat: ChatSession): Agent {
        val agent = chat.agentId?.let { agents.findByIdOrNull(it) } ?: throw ChatAgentMissingException()
        if (!agent.enabled) throw ChatAgentUnusableException("${agent.name} is switched off")
        if ((agent.modelId ?: chat.modelId) == null) throw ChatModelNotChosenException()
        return agent
    }

    private fun begin(chat: ChatSession, generation: ChatGeneration) {
        val id = requireNotNull(chat.id)
        synchronized(starting.computeIfAbsent(id) { Any() }) {
            if (generations.answering(id)) throw ChatCannotBeToldMidTurnException()
            generations.register(id, generation)
        }
    }

    /** One turn, start to end, posting what the shell reads besides what [watch] maps. */
    private fun turn(
        chat: ChatSession,
        agent: Agent,
        generation: ChatGeneration,
        said: List<String>,
        woken: Boolean,
        attached: List<ChatAttachment> = emptyList(),
    ) {
        val chatId = requireNotNull(chat.id)
        try {
            val session = requireNotNull(chat.llmSessionId)
            val modelId = requireNotNull(agent.modelId ?: chat.modelId)
            generation.post("session", mapOf("id" to session.toString()))
            val kept = history.findByConversationId(chat.conversationId).toMutableList()
            // A message opening with progress commands sets how much the agent says while it works, this turn.
            val marker = workspaces.findByIdOrNull(chat.workspaceId)?.commandMarker ?: chatSettings.commandMarker
            val words = if (woken) emptyList() else said.single().trim().split(SPACES)
            val opening = words.takeWhile { it.startsWith(marker) && ProgressCommands.isOne(it.removePrefix(marker)) }
            val progress = ProgressCommands.levelIn(opening.joinToString(" "), marker)
            val asked = if (woken) said else listOf(said.single().trim().split(SPACES, opening.size + 1).getOrElse(opening.size) { "" })
            said.forEach { text -> if (woken) recorder.note(session, text) else recorder.userSaid(session, chat.userId, text) }
            asked.forEach { kept += UserMessage(it) }
            history.saveAll(chat.conversationId, kept)
            val files = attachments.findByChatSessionId(chatId).groupBy { it.messageIndex }
            var turns = kept.mapIndexedNotNull { index, message -> turnOf(message, files[index].orEmpty()) }
            // The skills the message names with the marker are handed to the model with it.
            val named = if (woken) null else skillsIn(agent, Commands.parse(asked.single(), marker))
            // The files for tools are put in the session's store, and the model is told their keys.
            listOfNotNull(named?.let(::skillNote), shelf.shelve(session, attached)).forEach { note ->
                val last = turns.last()
                turns = turns.dropLast(1) + last.copy(content = listOf(last.content, note).filter { it.isNotBlank() }.joinToString("\n\n"))
            }
            val workspace = workspaces.findByIdOrNull(chat.workspaceId)
            if (compaction.due(workspace, turns)) {
                generation.post("compacting", emptyMap<String, Any>())
                compaction.compactTurns(workspace, turns, modelId)?.let { (shorter, compacted) ->
                    turns = shorter
                    val older = kept.size - compacted.kept
                    kept.subList(0, older).clear()
                    kept.add(0, SystemMessage("${ChatCompaction.EARLIER}\n\n${compacted.summary}"))
                    history.saveAll(chat.conversationId, kept)
                    // The thinking and files beside each message move with it; a summed-up answer's thinking
                    // goes, and a summed-up message's files stand beside the summary.
                    thinking.findByChatSessionId(chatId).forEach { if (it.messageIndex < older) thinking.delete(it) else thinking.save(it.apply { messageIndex -= older - 1 }) }
                    attachments.saveAll(attachments.findByChatSessionId(chatId).onEach { it.messageIndex = it.messageIndex?.let { at -> maxOf(at - older + 1, 0) } })
                    generation.post("compacted", mapOf("replaced" to compacted.replaced, "kept" to compacted.kept, "tokens" to compacted.tokens))
                }
            }
            val fresh = chats.findByIdOrNull(chatId) ?: chat
            val read = mutableListOf<String>()
            val watch = generation.watch(links).let { if (settings.concealedCallsHiddenInChats()) ConcealingWatch(it) else it }
            val answer = rounds.run(
                AgentRounds.Round(
                    agent = agent,
                    modelId = modelId,
                    session = session,
                    turns = turns,
                    watch = watch,
                    hangup = generation.hangup,
                    mode = fresh.mode ?: ChatMode.DEFAULT,
                    reasoningEffort = fresh.reasoningEffort ?: agent.reasoningEffort,
                    arrived = { inbox.take(session).onEach { read += it; generation.post("personRead", mapOf("text" to it)) } },
                    chat = fresh,
                    voice = generation.voice,
                    progress = progress,
                ),
            )
            val reasoning = answer.added.lastOrNull { it.reasoning != null }?.reasoning
            // The words the turn read while it ran stand before its answer, as they came.
            read.forEach { kept += UserMessage(it) }
            if (read.isNotEmpty() && answer.text.isBlank()) history.saveAll(chat.conversationId, kept)
            if (answer.text.isNotBlank()) {
                kept += AssistantMessage.builder().content(answer.text).build()
                history.saveAll(chat.conversationId, kept)
                reasoning?.let { thinking.save(ChatMessageThinking(chatSessionId = chatId, messageIndex = kept.size - 1, thinking = it, millis = answer.thinkingMillis)) }
            }
            generation.post("answered", emptyMap<String, Any>())
            fresh.lastMessageAt = OffsetDateTime.now()
            chats.save(fresh)
            if (fresh.title == null) title(fresh, modelId, kept, generation)
            generation.post(
                "done",
                mapOf(
                    "inputTokens" to answer.inputTokens,
                    "outputTokens" to answer.outputTokens,
                    "cachedInputTokens" to answer.cachedInputTokens,
                    "cost" to answer.cost?.toDouble(),
                    "millis" to answer.millis,
                    "generatedPerSecond" to answer.generatedPerSecond,
                ),
            )
        } catch (failure: Exception) {
            log.info("Chat {} could not answer: {}", chatId, failure.message)
            generation.post("error", mapOf("reason" to (failure.message ?: "The agent could not answer.")))
        } finally {
            generations.release(chatId, generation)
            // What was said during the turn's last round, which no round read, is answered in a woken turn.
            chat.llmSessionId?.let { wake(chat, inbox.take(it)) }
        }
    }

    /** The skills of the agent's granted catalogs filed under [keys], and the keys no granted skill has. */
    private fun skillsIn(agent: Agent, keys: List<String>): ResolvedSkills {
        val asked = keys.filterNot(ProgressCommands::isOne).distinct()
        if (asked.isEmpty()) return ResolvedSkills(emptyList(), emptyList())
        val granted = skillCatalogs.findByWorkspaceIdOrderByNameAsc(agent.workspaceId).filter { it.name in agent.skillCatalogs }.associateBy { it.id }
        val found = asked.mapNotNull { key ->
            skills.findByWorkspaceIdAndKeyIgnoreCase(agent.workspaceId, key)?.takeIf { it.enabled }?.let { skill ->
                granted[skill.catalogId]?.let { GrantedSkill(skill.name, skill.key, skill.description, it.name, skill.content) }
            }
        }
        return ResolvedSkills(found, asked.filter { key -> found.none { it.key.equals(key, ignoreCase = true) } })
    }

    /** What the model is told of the skills a message named; null when it named none. */
    private fun skillNote(resolved: ResolvedSkills): String? {
        val found = resolved.found.map { "The skill ${it.name} (${it.key}), named in this message:\n\n${it.content}" }
        val missing = resolved.missing.takeIf { it.isNotEmpty() }?.let { "No skill you hold is filed under ${it.joinToString(", ")}." }
        return (found + listOfNotNull(missing)).takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    /** A turn answered by the person's Claude Code: what was said goes to it, its reply comes back as the answer. */
    private fun claudeTurn(chat: ChatSession, generation: ChatGeneration, text: String) {
        val chatId = requireNotNull(chat.id)
        try {
            val kept = history.findByConversationId(chat.conversationId).toMutableList()
            kept += UserMessage(text)
            history.saveAll(chat.conversationId, kept)
            chat.llmSessionId?.let { recorder.userSaid(it, chat.userId, text) }
            val reply = claudeCode.getObject().ask(chat, text, generation.hangup)
            finishSend(chatId, reply)
            generation.post("chunk", mapOf("text" to reply))
            generation.post("answered", emptyMap<String, Any>())
            generation.post("done", emptyMap<String, Any>())
        } catch (failure: Exception) {
            log.info("Chat {} could not be answered by Claude Code: {}", chatId, failure.message)
            generation.post("error", mapOf("reason" to (failure.message ?: "Claude Code could not answer.")))
        } finally {
            generations.release(chatId, generation)
        }
    }

    /** Writes [text] into chat [chatId] as its answer, said by whoever answers it. */
    fun finishSend(chatId: Long, text: String) {
        val chat = session(chatId) ?: throw ChatSessionNotFoundException(chatId)
        val kept = history.findByConversationId(chat.conversationId).toMutableList()
        kept += AssistantMessage.builder().content(text).build()
        history.saveAll(chat.conversationId, kept)
        chat.llmSessionId?.let { recorder.agentSaid(it, CLAUDE_CODE, text) }
        chat.lastMessageAt = OffsetDateTime.now()
        chats.save(chat)
    }

    /** Runs [body] with the chat's person as the one its model calls are used for. */
    private fun asOwner(chat: ChatSession, body: () -> Unit) = Prompting.by(Prompter(PromptSource.ORKNUX, chat.userId), body)

    /** Gives [chat] a title from its first words, as the model puts it. */
    private fun title(chat: ChatSession, modelId: Long, said: List<Message>, generation: ChatGeneration) {
        val first = said.firstOrNull { it.messageType == MessageType.USER }?.text ?: return
        generation.post("titling", emptyMap<String, Any>())
        val named = client.complete(
            modelId,
            listOf(ChatTurn("system", TITLING), ChatTurn("user", first)),
            brief = Brief(maxTokens = TITLE_TOKENS),
        )
        spend.add(chat.llmSessionId, chat.workspaceId, modelId, named)
        val title = (named as? ChatCompletion.Answered)?.content?.lines()?.firstOrNull { it.isNotBlank() }?.trim()?.trim('"')?.take(TITLE_CHARS)
        if (title.isNullOrBlank()) {
            generation.post("titleFailed", mapOf("reason" to ((named as? ChatCompletion.Failed)?.reason ?: "The model gave no title")))
            return
        }
        chat.title = title
        chats.save(chat)
        generation.post("titled", mapOf("title" to title))
    }

    /** A kept message as the model reads it; a person's message carries the pictures sent with it. */
    private fun turnOf(message: Message, files: List<ChatAttachment> = emptyList()): ChatTurn? = when (message.messageType) {
        MessageType.USER -> ChatTurn("user", message.text.orEmpty(), pictures.imagesOf(files))
        MessageType.ASSISTANT -> ChatTurn("assistant", message.text.orEmpty())
        MessageType.SYSTEM -> ChatTurn("user", message.text.orEmpty())
        else -> null
    }

    companion object {
        /** The prefix of a chat's LLM session key, `chat:<conversation>`. */
        const val CHAT_PREFIX = "chat"
        const val NEW_CHAT = "New chat"
        /** Who answers a chat answered by the person's Claude Code, as its session writes it. */
        const val CLAUDE_CODE = "Claude Code"
        val EFFORTS = listOf("none", "low", "medium", "high")
        private val SPACES = Regex("\\s+")
        private const val FOLLOW_WAIT_MILLIS = 30_000L
        private const val TITLE_TOKENS = 24
        private const val TITLE_CHARS = 80
        private const val TITLING = "Name the conversation that opens with the message you are given, in a few words. Write only the title."
    }
}
