package io.telrarel.orknux.server.attachment

import io.telrarel.orknux.server.chat.ChatProperties
import io.telrarel.orknux.server.design.ImagesProperties
import io.telrarel.orknux.server.logging.LogRootRevertOutOfRangeException
import io.telrarel.orknux.server.logging.MAX_LOG_FOLLOW_SECONDS
import io.telrarel.orknux.server.logging.MAX_ROOT_REVERT_MINUTES
import io.telrarel.orknux.server.logging.MIN_LOG_FOLLOW_SECONDS
import io.telrarel.orknux.server.logging.MIN_ROOT_REVERT_MINUTES
import io.telrarel.orknux.server.user.UnknownTimeZoneException
import java.time.DateTimeException
import java.time.OffsetDateTime
import java.time.ZoneId
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Retention is counted in days, from 1 up to 3650, about ten years.
 */
internal const val MIN_RETENTION_DAYS = 1
internal const val MAX_RETENTION_DAYS = 3650
internal const val MIN_SWEEP_MINUTES = 1
internal const val MAX_SWEEP_MINUTES = 1440
/**
 * A chat is given at least two rounds, so there is always an exchange to work from.
 */
internal const val MIN_CHAT_ROUNDS = 2
internal const val MAX_CHAT_RETITLE = 1000
internal const val MIN_CHAT_TITLE_SECONDS = 1
internal const val MAX_CHAT_TITLE_SECONDS = 600

/** How many turns of the conversation a completion is shown along with the text it continues. */
val COMPLETION_CONTEXT_TURNS = IntRange(0, 50)

/**
 * A completion asks for at least one token and at most 500.
 */
val COMPLETION_MAX_TOKENS = IntRange(1, 500)

/** How long the request for a completion is allowed to run. */
val COMPLETION_TIMEOUT_MILLIS = IntRange(200, 60_000)

/**
 * The pause runs from a tenth of a second up to ten seconds.
 */
val COMPLETION_PAUSE_MILLIS = IntRange(100, 10_000)

/** How many replies the assistant's last turn may be continued with. */
val REPLY_SUGGESTIONS = IntRange(0, 6)

/**
 * Reply suggestions are capped between 1 and 1000 tokens each.
 */
val REPLY_SUGGESTIONS_MAX_TOKENS = IntRange(1, 1000)

/** How large a video may be, in megabytes. */
val VIDEO_MAX_MB = IntRange(1, 1024)

/** Any positive number of megabytes. */
val UPLOAD_MAX_MB = IntRange(1, Int.MAX_VALUE)

/** How long a task may be left queued, in minutes: up to a day. */
val TASK_SWEEP_MINUTES = IntRange(1, 1440)

/**
 * One megabyte in bytes, 1 shifted left 20 times, which is 1,048,576; it is a Long so that sizes
 * given in megabytes do not overflow Int.
 */
private const val MEGABYTE = 1L shl 20

const val MAX_CHAT_ROUNDS = 10_000

const val MIN_OBJECT_DEPTH = 1
const val MAX_OBJECT_DEPTH = 100

const val MIN_IMAGE_PROMPT = 100
const val MAX_IMAGE_PROMPT = 32000

const val MIN_IMAGE_DRAWS = 1
const val MAX_IMAGE_DRAWS = 16

/**
 * Harmonize strength is a fraction, from 0.05 up to 0.9, so it never reaches 0 or 1.
 */
const val MIN_HARMONIZE_STRENGTH = 0.05
const val MAX_HARMONIZE_STRENGTH = 0.9

const val MIN_HARMONIZE_SIZE = 256
const val MAX_HARMONIZE_SIZE = 4096

const val MIN_SLEEP_SECONDS = 1
const val MAX_SLEEP_SECONDS = 86_400

/**
 * Zero is allowed here, unlike the other minimums, so that sleeping can be turned off.
 */
const val MIN_SLEEP_TIMES = 0
const val MAX_SLEEP_TIMES = 100

/**
 * A repeat needs at least two calls, since one call alone does not repeat.
 */
const val MIN_REPEATS = 2
const val MAX_REPEATS = 50

const val DEFAULT_REPEATED_TOOL_CALLS = 10
const val MIN_REPEAT_WINDOW = 1
const val MAX_REPEAT_WINDOW = 86_400

const val DEFAULT_REPEAT_WINDOW_SECONDS = 10

const val MIN_WARNINGS = 1
const val MAX_WARNINGS = 10

const val DEFAULT_LOOP_WARNINGS = 2

const val MIN_COMPACT_AFTER = 1_000
const val MAX_COMPACT_AFTER = 1_000_000

const val DEFAULT_COMPACT_AFTER_TOKENS = 40_000

const val MIN_DRAWING_SCALE = 1
const val MAX_DRAWING_SCALE = 4

const val DEFAULT_DRAWING_SCALE = 2

const val MIN_KEEP_TURNS = 2
const val MAX_KEEP_TURNS = 100

const val DEFAULT_COMPACTION_KEEP_TURNS = 6

const val MIN_SUMMARY_TOKENS = 100
const val MAX_SUMMARY_TOKENS = 8_000

const val DEFAULT_COMPACTION_SUMMARY_TOKENS = 5_000

const val MIN_COMPACTIONS = 1
const val MAX_COMPACTIONS = 10

const val DEFAULT_COMPACTION_ATTEMPTS = 2

const val MIN_STORED_VALUE = 100
const val MAX_STORED_VALUE = 100_000

const val DEFAULT_LONGEST_STORED_VALUE = 1_000

const val MIN_CALLS_AT_ONCE = 1
const val MAX_CALLS_AT_ONCE = 500

const val DEFAULT_TOOL_CALLS_AT_ONCE = 50

const val MIN_AT_ONCE = 1
const val MAX_AT_ONCE = 20

const val DEFAULT_SUBAGENTS_AT_ONCE = 3

const val MIN_STEPS_AT_ONCE = 1
const val MAX_STEPS_AT_ONCE = 32

const val DEFAULT_STEPS_AT_ONCE = 4

const val MIN_CALL_CHECK_SECONDS = 5
const val MAX_CALL_CHECK_SECONDS = 3_600

const val DEFAULT_CALL_CHECK_SECONDS = 60

/**
 * A heartbeat of zero seconds is allowed; the step bounds are Longs, unlike most limits here,
 * which are Ints.
 */
const val MIN_STEP_HEARTBEAT_SECONDS = 0L
const val MAX_STEP_HEARTBEAT_SECONDS = 600L

const val DEFAULT_STEP_HEARTBEAT_SECONDS = 30L

const val MIN_STEP_TIMEOUT_SECONDS = 60L
const val MAX_STEP_TIMEOUT_SECONDS = 86_400L

const val DEFAULT_STEP_TIMEOUT_SECONDS = 1_800L

const val MIN_CLUSTER_LEASE_SECONDS = 5L
const val MAX_CLUSTER_LEASE_SECONDS = 600L

const val DEFAULT_CLUSTER_LEASE_SECONDS = 30L

const val MIN_RESTART_ATTEMPTS = 1
const val MAX_RESTART_ATTEMPTS = 10

const val DEFAULT_RESTART_ATTEMPTS = 3

const val MIN_SUBAGENTS = 0
const val MAX_SUBAGENTS = 100

const val DEFAULT_SCRATCHPAD_KEEP_DAYS = 30

const val DEFAULT_WORKING_DAY_OPENS = "09:00"

const val DEFAULT_WORKING_DAY_CLOSES = "17:00"

const val MIN_KEEP_DAYS = 0

const val MAX_KEEP_DAYS = 1_825

/**
 * 10 MiB, 10,485,760 bytes, which lies between MIN_FILE_BYTES (1 MiB) and MAX_FILE_BYTES (512
 * MiB).
 */
const val DEFAULT_SCRATCHPAD_FILE_BYTES = 10L * 1024 * 1024

const val MIN_FILE_BYTES = 1L shl 20

const val MAX_FILE_BYTES = 512L shl 20

const val MIN_SCRATCHPAD_BYTES = 1_024

/**
 * 64 MiB as an Int, which is 67,108,864; the 10 MiB default lies inside it.
 */
const val MAX_SCRATCHPAD_BYTES = 64 shl 20

const val DEFAULT_SCRATCHPAD_BYTES = 10 * 1024 * 1024

const val MIN_TOOLS_NAMED = 0
const val MAX_TOOLS_NAMED = 500

const val MIN_SUMMARIES_FULL = 10
const val MAX_SUMMARIES_FULL = 1_000

const val MIN_SUMMARY_TRIM = 0
const val MAX_SUMMARY_TRIM = 50

const val MIN_ACTIVE_WINDOW_SECONDS = 1
const val MAX_ACTIVE_WINDOW_SECONDS = 3_600

const val DEFAULT_ACTIVE_WINDOW_SECONDS = 300

const val MIN_COPY_LOCK_WAIT_SECONDS = 1
const val MAX_COPY_LOCK_WAIT_SECONDS = 3_600

const val DEFAULT_COPY_LOCK_WAIT_SECONDS = 60

const val MIN_NOTE_CHARACTERS = 100
const val MAX_NOTE_CHARACTERS = 10_000

const val DEFAULT_NOTE_CHARACTERS = 2_000

const val MIN_REVIEWS_PER_SESSION = 1
const val MAX_REVIEWS_PER_SESSION = 100

const val DEFAULT_REVIEWS_PER_SESSION = 2

const val MIN_NOTE_COUNT = 1
const val MAX_NOTE_COUNT = 1_000

const val DEFAULT_NOTE_COUNT = 100

const val MIN_SESSION_VALUE_MB = 1
const val MAX_SESSION_VALUE_MB = 256

const val DEFAULT_SESSION_VALUE_MB = 8

const val MIN_EMPTY_RETRIES = 0
const val MAX_EMPTY_RETRIES = 20

const val DEFAULT_EMPTY_RETRIES = 5

const val MIN_UNUSABLE_RETRIES = 0
const val MAX_UNUSABLE_RETRIES = 10

const val DEFAULT_UNUSABLE_RETRIES = 2

const val MIN_MODEL_ANSWER_MINUTES = 1
const val MAX_MODEL_ANSWER_MINUTES = 1_440

const val MIN_WRITING_PROGRESS_MILLIS = 200
const val MAX_WRITING_PROGRESS_MILLIS = 10_000

const val MIN_WRITING_FORGOTTEN_SECONDS = 5
const val MAX_WRITING_FORGOTTEN_SECONDS = 600

const val MIN_READING_SHOWN_AFTER_SECONDS = 0
const val MAX_READING_SHOWN_AFTER_SECONDS = 120

const val MIN_WORKFLOW_AUTOSAVE_MILLIS = 200
const val MAX_WORKFLOW_AUTOSAVE_MILLIS = 10_000

const val MIN_WIDGETS_PER_CHAT = 1
const val MAX_WIDGETS_PER_CHAT = 50

const val MIN_WIDGET_TIMER_SECONDS = 60
const val MAX_WIDGET_TIMER_SECONDS = 604_800

const val MIN_SESSION_STORE_KEYS = 10
const val MAX_SESSION_STORE_KEYS = 10_000

const val DEFAULT_SESSION_STORE_KEYS = 200

const val MIN_RATE_LIMIT_BACKOFF_SECONDS = 1
const val MAX_RATE_LIMIT_BACKOFF_SECONDS = 60

/**
 * Plugin source is counted in kilobytes, from 64 KB up to 20 MB.
 */
const val MIN_PLUGIN_SOURCE_KB = 64
const val MAX_PLUGIN_SOURCE_KB = 20_480

const val DEFAULT_PLUGIN_SOURCE_KB = 5_120

const val MIN_PLUGIN_TIMEOUT_SECONDS = 1
const val MAX_PLUGIN_TIMEOUT_SECONDS = 300

const val MIN_RELEASES_KEPT = 1
const val MAX_RELEASES_KEPT = 20

const val DEFAULT_RELEASES_KEPT = 3

const val MIN_RELEASE_FOLLOW_SECONDS = 5
const val MAX_RELEASE_FOLLOW_SECONDS = 3_600

const val DEFAULT_RELEASE_FOLLOW_SECONDS = 30

const val MIN_RELEASE_MAX_MB = 64
const val MAX_RELEASE_MAX_MB = 4_096

const val DEFAULT_RELEASE_MAX_MB = 1_024

const val MIN_RELEASE_RESTART_DELAY = 0
const val MAX_RELEASE_RESTART_DELAY = 60

const val DEFAULT_RELEASE_RESTART_DELAY = 3

const val MIN_RELEASE_DOWNLOAD_SECONDS = 10
const val MAX_RELEASE_DOWNLOAD_SECONDS = 3_600

const val DEFAULT_RELEASE_DOWNLOAD_SECONDS = 60

const val MIN_RELEASE_DOWNLOAD_ATTEMPTS = 1
const val MAX_RELEASE_DOWNLOAD_ATTEMPTS = 100

const val DEFAULT_RELEASE_DOWNLOAD_ATTEMPTS = 5

const val MIN_RELEASE_DOWNLOAD_BACKOFF = 1
const val MAX_RELEASE_DOWNLOAD_BACKOFF = 3_600

/**
 * Download backoff starts at 2 seconds and never goes beyond 60.
 */
const val DEFAULT_RELEASE_DOWNLOAD_BACKOFF = 2
const val DEFAULT_RELEASE_DOWNLOAD_BACKOFF_MAX = 60

/**
 * The installation-wide settings an administrator changes from the console, read and written as
 * rows of [InstallationSettingRepository] under the keys of [SettingNames]. A key with no row, or
 * with a value that no longer fits its range, reads as what the configuration says
 * ([AttachmentProperties], [ChatProperties], [ImagesProperties]) or else as the default above, so
 * a reader never fails on a stored value. Every read goes to the store, so a change applies
 * without a restart.
 */
@Service
class InstallationSettings(
    private val rows: InstallationSettingRepository,
    private val attachments: AttachmentProperties,
    private val chat: ChatProperties,
    private val images: ImagesProperties,
) {
    // --- Attachments ---

    /** Whether files may be attached at all. */
    fun attachmentsEnabled(): Boolean = flag(SettingNames.ATTACHMENTS_ENABLED) ?: attachments.enabled

    /** The largest file an upload may be, in megabytes. */
    fun maxFileSizeMb(): Long =
        number(SettingNames.UPLOAD_MAX_MB, UPLOAD_MAX_MB)?.toLong() ?: attachments.maxFileSizeMb

    /**
     * Refuses an upload of [size] bytes called [name] when attachments are off or it is larger
     * than [maxFileSizeMb].
     */
    fun requireUploadable(name: String, size: Long) {
        if (!attachmentsEnabled()) throw AttachmentsDisabledException()
        val limit = maxFileSizeMb()
        if (size > limit * MEGABYTE) throw AttachmentTooLargeException(name, (size + MEGABYTE - 1) / MEGABYTE, limit)
    }

    /** [requireUploadable] for a size held in memory. */
    fun requireUploadable(name: String, size: Int) = requireUploadable(name, size.toLong())

    /** Whether chats may be started and spoken in. */
    fun chatEnabled(): Boolean = flag(SettingNames.CHAT_ENABLED) ?: chat.enabled

    @Transactional
    fun setAttachmentsEnabled(enabled: Boolean, by: String) = write(SettingNames.ATTACHMENTS_ENABLED, enabled.toString(), by)

    @Transactional
    fun setMaxFileSizeMb(megabytes: Int, by: String) {
        if (megabytes !in UPLOAD_MAX_MB) throw UploadMaxOutOfRangeException(megabytes)
        write(SettingNames.UPLOAD_MAX_MB, megabytes.toString(), by)
    }

    // --- Chat ---

    /** The most tool rounds one answer may take. */
    fun chatMaxRounds(): Int =
        number(SettingNames.CHAT_MAX_ROUNDS, MIN_CHAT_ROUNDS..MAX_CHAT_ROUNDS) ?: chat.maxRounds

    @Transactional
    fun setChatMaxRounds(rounds: Int, by: String) {
        if (rounds !in MIN_CHAT_ROUNDS..MAX_CHAT_ROUNDS) throw ChatRoundsOutOfRangeException(rounds)
        write(SettingNames.CHAT_MAX_ROUNDS, rounds.toString(), by)
    }

    /** How many sub-agent runs one agent turn may start. */
    fun agentMaxSubagents(): Int =
        number(SettingNames.AGENT_MAX_SUBAGENTS, MIN_SUBAGENTS..MAX_SUBAGENTS) ?: chat.maxSubagents

    /** The longest an agent may be told to wait before it is woken, in seconds. */
    fun agentSleepSeconds(): Int =
        number(SettingNames.AGENT_SLEEP_SECONDS, MIN_SLEEP_SECONDS..MAX_SLEEP_SECONDS) ?: chat.sleepSeconds

    @Transactional
    fun setAgentSleepSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_SLEEP_SECONDS..MAX_SLEEP_SECONDS) throw SleepSecondsOutOfRangeException(seconds)
        write(SettingNames.AGENT_SLEEP_SECONDS, seconds.toString(), by)
    }

    @Transactional
    fun setAgentMaxSubagents(count: Int, by: String) {
        if (count !in MIN_SUBAGENTS..MAX_SUBAGENTS) throw SubagentsOutOfRangeException(count)
        write(SettingNames.AGENT_MAX_SUBAGENTS, count.toString(), by)
    }

    /** Read by [io.telrarel.orknux.workflow.execution.StepRecovery]. */
    @Transactional
    fun setWorkflowStepTimeoutSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_STEP_TIMEOUT_SECONDS..MAX_STEP_TIMEOUT_SECONDS) throw StepTimeoutOutOfRangeException(seconds.toLong())
        write(SettingNames.WORKFLOW_STEP_TIMEOUT_SECONDS, seconds.toString(), by)
    }

    @Transactional
    fun setSessionsActiveWindowSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_ACTIVE_WINDOW_SECONDS..MAX_ACTIVE_WINDOW_SECONDS) throw ActiveWindowOutOfRangeException(seconds)
        write(SettingNames.SESSIONS_ACTIVE_WINDOW_SECONDS, seconds.toString(), by)
    }

    @Transactional
    fun setSessionStoreMaxKeys(count: Int, by: String) {
        if (count !in MIN_SESSION_STORE_KEYS..MAX_SESSION_STORE_KEYS) throw SessionStoreKeysOutOfRangeException(count)
        write(SettingNames.SESSION_STORE_MAX_KEYS, count.toString(), by)
    }

    @Transactional
    fun setSessionValueMaxMb(megabytes: Int, by: String) {
        if (megabytes !in MIN_SESSION_VALUE_MB..MAX_SESSION_VALUE_MB) throw SessionValueSizeOutOfRangeException(megabytes)
        write(SettingNames.SESSION_VALUE_MAX_MB, megabytes.toString(), by)
    }

    /** How many times in a row an agent may wait and be woken. */
    fun agentSleepTimes(): Int = number(SettingNames.AGENT_SLEEP_TIMES, MIN_SLEEP_TIMES..MAX_SLEEP_TIMES) ?: chat.sleepTimes

    @Transactional
    fun setAgentSleepTimes(times: Int, by: String) {
        if (times !in MIN_SLEEP_TIMES..MAX_SLEEP_TIMES) throw SleepTimesOutOfRangeException(times)
        write(SettingNames.AGENT_SLEEP_TIMES, times.toString(), by)
    }

    /** How many tools tool_find can be told to name. */
    fun toolsNamedInSearch(): Int =
        number(SettingNames.TOOLS_NAMED_IN_SEARCH, MIN_TOOLS_NAMED..MAX_TOOLS_NAMED) ?: chat.toolsNamedInSearch

    @Transactional
    fun setToolsNamedInSearch(count: Int, by: String) {
        if (count !in MIN_TOOLS_NAMED..MAX_TOOLS_NAMED) throw ToolsNamedOutOfRangeException(count)
        write(SettingNames.TOOLS_NAMED_IN_SEARCH, count.toString(), by)
    }

    /** The number of tools up to which their summary lines are kept in full. */
    fun toolSummariesFullUpTo(): Int =
        number(SettingNames.TOOL_SUMMARIES_FULL_UP_TO, MIN_SUMMARIES_FULL..MAX_SUMMARIES_FULL) ?: chat.toolSummariesFullUpTo

    @Transactional
    fun setToolSummariesFullUpTo(count: Int, by: String) {
        if (count !in MIN_SUMMARIES_FULL..MAX_SUMMARIES_FULL) throw SummariesFullOutOfRangeException(count)
        write(SettingNames.TOOL_SUMMARIES_FULL_UP_TO, count.toString(), by)
    }

    /** The percentage a tool's summary line can be trimmed by. */
    fun toolSummaryTrimPercent(): Int =
        number(SettingNames.TOOL_SUMMARY_TRIM_PERCENT, MIN_SUMMARY_TRIM..MAX_SUMMARY_TRIM) ?: chat.toolSummaryTrimPercent

    @Transactional
    fun setToolSummaryTrimPercent(percent: Int, by: String) {
        if (percent !in MIN_SUMMARY_TRIM..MAX_SUMMARY_TRIM) throw SummaryTrimOutOfRangeException(percent)
        write(SettingNames.TOOL_SUMMARY_TRIM_PERCENT, percent.toString(), by)
    }

    /** The model that writes completions as one types, or null for none. */
    fun chatCompletionModel(): Long? = text(SettingNames.CHAT_COMPLETION_MODEL)?.toLongOrNull()

    /** A null [modelId] forgets the stored model. */
    @Transactional
    fun setChatCompletionModel(modelId: Long?, by: String) =
        if (modelId == null) forget(SettingNames.CHAT_COMPLETION_MODEL) else write(SettingNames.CHAT_COMPLETION_MODEL, modelId.toString(), by)

    fun chatCompletionContextTurns(): Int =
        number(SettingNames.CHAT_COMPLETION_CONTEXT_TURNS, COMPLETION_CONTEXT_TURNS) ?: chat.completionContextTurns

    @Transactional
    fun setChatCompletionContextTurns(turns: Int, by: String) {
        if (turns !in COMPLETION_CONTEXT_TURNS) throw CompletionContextTurnsOutOfRangeException(turns)
        write(SettingNames.CHAT_COMPLETION_CONTEXT_TURNS, turns.toString(), by)
    }

    fun chatCompletionMaxTokens(): Int =
        number(SettingNames.CHAT_COMPLETION_MAX_TOKENS, COMPLETION_MAX_TOKENS) ?: chat.completionMaxTokens

    @Transactional
    fun setChatCompletionMaxTokens(tokens: Int, by: String) {
        if (tokens !in COMPLETION_MAX_TOKENS) throw CompletionMaxTokensOutOfRangeException(tokens)
        write(SettingNames.CHAT_COMPLETION_MAX_TOKENS, tokens.toString(), by)
    }

    fun chatCompletionTimeoutMillis(): Long =
        (number(SettingNames.CHAT_COMPLETION_TIMEOUT_MILLIS, COMPLETION_TIMEOUT_MILLIS) ?: chat.completionTimeoutMillis).toLong()

    @Transactional
    fun setChatCompletionTimeoutMillis(millis: Int, by: String) {
        if (millis !in COMPLETION_TIMEOUT_MILLIS) throw CompletionTimeoutOutOfRangeException(millis)
        write(SettingNames.CHAT_COMPLETION_TIMEOUT_MILLIS, millis.toString(), by)
    }

    /** How many replies are suggested after an answer; zero switches them off. */
    fun chatReplySuggestions(): Int =
        number(SettingNames.CHAT_REPLY_SUGGESTIONS, REPLY_SUGGESTIONS) ?: chat.replySuggestions

    @Transactional
    fun setChatReplySuggestions(count: Int, by: String) {
        if (count !in REPLY_SUGGESTIONS) throw ReplySuggestionsOutOfRangeException(count)
        write(SettingNames.CHAT_REPLY_SUGGESTIONS, count.toString(), by)
    }

    fun chatReplySuggestionsMaxTokens(): Int =
        number(SettingNames.CHAT_REPLY_SUGGESTIONS_MAX_TOKENS, REPLY_SUGGESTIONS_MAX_TOKENS) ?: chat.replySuggestionsMaxTokens

    @Transactional
    fun setChatReplySuggestionsMaxTokens(tokens: Int, by: String) {
        if (tokens !in REPLY_SUGGESTIONS_MAX_TOKENS) throw ReplySuggestionsMaxTokensOutOfRangeException(tokens)
        write(SettingNames.CHAT_REPLY_SUGGESTIONS_MAX_TOKENS, tokens.toString(), by)
    }

    /** Reply suggestions are waited for within the same bounds as a completion. */
    fun chatReplySuggestionsTimeoutMillis(): Long =
        (number(SettingNames.CHAT_REPLY_SUGGESTIONS_TIMEOUT_MILLIS, COMPLETION_TIMEOUT_MILLIS) ?: chat.replySuggestionsTimeoutMillis).toLong()

    /** The largest video carried into a chat, in megabytes. */
    fun chatVideoMaxMb(): Int = number(SettingNames.CHAT_VIDEO_MAX_MB, VIDEO_MAX_MB) ?: chat.videoMaxMb

    @Transactional
    fun setChatVideoMaxMb(megabytes: Int, by: String) {
        if (megabytes !in VIDEO_MAX_MB) throw VideoMaxOutOfRangeException(megabytes)
        write(SettingNames.CHAT_VIDEO_MAX_MB, megabytes.toString(), by)
    }

    /** How long a task may be left queued before the installation's own engine takes it up again, in minutes. */
    fun taskSweepMinutes(): Int = number(SettingNames.TASK_SWEEP_MINUTES, TASK_SWEEP_MINUTES) ?: 5

    @Transactional
    fun setTaskSweepMinutes(minutes: Int, by: String) {
        if (minutes !in TASK_SWEEP_MINUTES) throw TaskSweepIntervalOutOfRangeException(minutes)
        write(SettingNames.TASK_SWEEP_MINUTES, minutes.toString(), by)
    }

    /** Whether `!command` messages run; stored, else configured. */
    fun chatRunCommands(): Boolean = flag(SettingNames.CHAT_RUN_COMMANDS) ?: chatRunCommandsConfigured()

    /** What the configuration says about running commands, whatever is stored. */
    fun chatRunCommandsConfigured(): Boolean = chat.runCommands

    /** The row of the last change, or null while the configuration is in force. */
    fun chatRunCommandsChanged(): InstallationSetting? = rows.findByIdOrNull(SettingNames.CHAT_RUN_COMMANDS)

    @Transactional
    fun setChatRunCommands(enabled: Boolean, by: String) = write(SettingNames.CHAT_RUN_COMMANDS, enabled.toString(), by)

    /** Whether concealed tool calls stay hidden in chats. */
    fun concealedCallsHiddenInChats(): Boolean = flag(SettingNames.CONCEALED_CALLS_HIDDEN_IN_CHATS) ?: true

    @Transactional
    fun setConcealedCallsHiddenInChats(hidden: Boolean, by: String) =
        write(SettingNames.CONCEALED_CALLS_HIDDEN_IN_CHATS, hidden.toString(), by)

    // --- Reviews, ratings, flags, usage ---

    /** Whether people may review their chats; off until an administrator turns it on. */
    fun chatReviews(): Boolean = flag(SettingNames.CHAT_REVIEWS) ?: false

    fun chatReviewsChanged(): InstallationSetting? = rows.findByIdOrNull(SettingNames.CHAT_REVIEWS)

    @Transactional
    fun setChatReviews(enabled: Boolean, by: String) = write(SettingNames.CHAT_REVIEWS, enabled.toString(), by)

    /** Whether agents and people may rate sessions; off until an administrator turns it on. */
    fun sessionRatings(): Boolean = flag(SettingNames.SESSION_RATINGS) ?: false

    fun sessionRatingsChanged(): InstallationSetting? = rows.findByIdOrNull(SettingNames.SESSION_RATINGS)

    @Transactional
    fun setSessionRatings(enabled: Boolean, by: String) = write(SettingNames.SESSION_RATINGS, enabled.toString(), by)

    /** How many reviews one session may be given. */
    fun reviewsPerSession(): Int =
        number(SettingNames.REVIEWS_PER_SESSION, MIN_REVIEWS_PER_SESSION..MAX_REVIEWS_PER_SESSION) ?: DEFAULT_REVIEWS_PER_SESSION

    @Transactional
    fun setReviewsPerSession(count: Int, by: String) {
        if (count !in MIN_REVIEWS_PER_SESSION..MAX_REVIEWS_PER_SESSION) throw ReviewsPerSessionOutOfRangeException(count)
        write(SettingNames.REVIEWS_PER_SESSION, count.toString(), by)
    }

    /** Whether what model calls cost is written down per person; off until turned on. */
    fun usageTracking(): Boolean = flag(SettingNames.USAGE_TRACKING) ?: false

    fun usageTrackingChanged(): InstallationSetting? = rows.findByIdOrNull(SettingNames.USAGE_TRACKING)

    @Transactional
    fun setUsageTracking(enabled: Boolean, by: String) = write(SettingNames.USAGE_TRACKING, enabled.toString(), by)

    /** Whether people may remove sessions; on until turned off. */
    fun sessionsRemovable(): Boolean = flag(SettingNames.SESSIONS_REMOVABLE) ?: true

    /** How long after its last event a session still counts as active. */
    fun sessionsActiveWindowSeconds(): Long =
        (number(SettingNames.SESSIONS_ACTIVE_WINDOW_SECONDS, MIN_ACTIVE_WINDOW_SECONDS..MAX_ACTIVE_WINDOW_SECONDS) ?: DEFAULT_ACTIVE_WINDOW_SECONDS).toLong()

    /** The most a session keeps under one key of its store. */
    fun sessionValueMaxMb(): Long =
        (number(SettingNames.SESSION_VALUE_MAX_MB, MIN_SESSION_VALUE_MB..MAX_SESSION_VALUE_MB) ?: DEFAULT_SESSION_VALUE_MB).toLong()

    /** How many keys a session's store holds at most. */
    fun sessionStoreMaxKeys(): Long =
        (number(SettingNames.SESSION_STORE_MAX_KEYS, MIN_SESSION_STORE_KEYS..MAX_SESSION_STORE_KEYS) ?: DEFAULT_SESSION_STORE_KEYS).toLong()

    /** Whether agents may flag sessions. */
    fun sessionFlaggingEnabled(): Boolean = flag(SettingNames.SESSION_FLAGGING_ENABLED) ?: true

    @Transactional
    fun setSessionFlaggingEnabled(enabled: Boolean, by: String) =
        write(SettingNames.SESSION_FLAGGING_ENABLED, enabled.toString(), by)

    /** Whether agents may be given or denied the flag tools one by one. */
    fun sessionFlagToolsAdjustable(): Boolean = flag(SettingNames.SESSION_FLAG_TOOLS_ADJUSTABLE) ?: true

    @Transactional
    fun setSessionFlagToolsAdjustable(adjustable: Boolean, by: String) =
        write(SettingNames.SESSION_FLAG_TOOLS_ADJUSTABLE, adjustable.toString(), by)

    /** Whether the installation listens to Slack. */
    fun slackListening(): Boolean = flag(SettingNames.SLACK_LISTENING) ?: true

    @Transactional
    fun setSlackListening(enabled: Boolean, by: String) = write(SettingNames.SLACK_LISTENING, enabled.toString(), by)

    // --- Pictures and drawings ---

    /** Whether diagram pictures may be fetched from addresses inside the installation's network. */
    fun diagramPicturesInternal(): Boolean = flag(SettingNames.DIAGRAM_PICTURES_INTERNAL) ?: false

    @Transactional
    fun setDiagramPicturesInternal(internal: Boolean, by: String) =
        write(SettingNames.DIAGRAM_PICTURES_INTERNAL, internal.toString(), by)

    /** The scale drawings are rendered at when they name no width. */
    fun drawingScale(): Double =
        (number(SettingNames.DRAWING_SCALE, MIN_DRAWING_SCALE..MAX_DRAWING_SCALE) ?: DEFAULT_DRAWING_SCALE).toDouble()

    @Transactional
    fun setDrawingScale(times: Int, by: String) {
        if (times !in MIN_DRAWING_SCALE..MAX_DRAWING_SCALE) throw DrawingScaleOutOfRangeException(times)
        write(SettingNames.DRAWING_SCALE, times.toString(), by)
    }

    /** The longest prompt a picture is drawn from. */
    fun imageMaxPrompt(): Int =
        number(SettingNames.IMAGE_MAX_PROMPT, MIN_IMAGE_PROMPT..MAX_IMAGE_PROMPT) ?: images.maxPrompt

    @Transactional
    fun setImageMaxPrompt(characters: Int, by: String) {
        if (characters !in MIN_IMAGE_PROMPT..MAX_IMAGE_PROMPT) throw ImagePromptOutOfRangeException(characters)
        write(SettingNames.IMAGE_MAX_PROMPT, characters.toString(), by)
    }

    /** How many pictures are drawn at once. */
    fun imageDrawsAtOnce(): Int =
        number(SettingNames.IMAGE_DRAWS_AT_ONCE, MIN_IMAGE_DRAWS..MAX_IMAGE_DRAWS) ?: images.drawsAtOnce

    @Transactional
    fun setImageDrawsAtOnce(count: Int, by: String) {
        if (count !in MIN_IMAGE_DRAWS..MAX_IMAGE_DRAWS) throw ImageDrawsOutOfRangeException(count)
        write(SettingNames.IMAGE_DRAWS_AT_ONCE, count.toString(), by)
    }

    /** How strongly a harmonize pass changes a picture. */
    fun imageHarmonizeStrength(): Double =
        text(SettingNames.IMAGE_HARMONIZE_STRENGTH)?.toDoubleOrNull()
            ?.takeIf { it in MIN_HARMONIZE_STRENGTH..MAX_HARMONIZE_STRENGTH }
            ?: images.harmonizeStrength

    @Transactional
    fun setImageHarmonizeStrength(strength: Double, by: String) {
        if (strength !in MIN_HARMONIZE_STRENGTH..MAX_HARMONIZE_STRENGTH) throw ImageHarmonizeStrengthOutOfRangeException(strength)
        write(SettingNames.IMAGE_HARMONIZE_STRENGTH, strength.toString(), by)
    }

    // --- Widgets ---

    /** How many widgets one chat may hold. */
    fun widgetsPerChat(): Int =
        number(SettingNames.WIDGETS_PER_CHAT, MIN_WIDGETS_PER_CHAT..MAX_WIDGETS_PER_CHAT) ?: DEFAULT_WIDGETS_PER_CHAT

    @Transactional
    fun setWidgetsPerChat(count: Int, by: String) {
        if (count !in MIN_WIDGETS_PER_CHAT..MAX_WIDGETS_PER_CHAT) throw WidgetsPerChatOutOfRangeException(count)
        write(SettingNames.WIDGETS_PER_CHAT, count.toString(), by)
    }

    /** The longest a chat's timer may run, in seconds. */
    fun widgetTimerMaxSeconds(): Int =
        number(SettingNames.WIDGET_TIMER_MAX_SECONDS, MIN_WIDGET_TIMER_SECONDS..MAX_WIDGET_TIMER_SECONDS) ?: DEFAULT_WIDGET_TIMER_SECONDS

    @Transactional
    fun setWidgetTimerMaxSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_WIDGET_TIMER_SECONDS..MAX_WIDGET_TIMER_SECONDS) throw WidgetTimerLimitOutOfRangeException(seconds)
        write(SettingNames.WIDGET_TIMER_MAX_SECONDS, seconds.toString(), by)
    }

    // --- Models and workflows ---

    /** The longest a model's answer is waited for, in minutes. */
    fun modelAnswerLimitMinutes(): Long =
        (number(SettingNames.MODEL_ANSWER_LIMIT_MINUTES, MIN_MODEL_ANSWER_MINUTES..MAX_MODEL_ANSWER_MINUTES) ?: DEFAULT_MODEL_ANSWER_MINUTES).toLong()

    @Transactional
    fun setModelAnswerLimitMinutes(minutes: Int, by: String) {
        if (minutes !in MIN_MODEL_ANSWER_MINUTES..MAX_MODEL_ANSWER_MINUTES) throw ModelAnswerLimitOutOfRangeException(minutes)
        write(SettingNames.MODEL_ANSWER_LIMIT_MINUTES, minutes.toString(), by)
    }

    /** How long a model call backs off after a rate limit that says no time of its own, in seconds. */
    fun rateLimitBackoffSeconds(): Long =
        (number(SettingNames.RATE_LIMIT_BACKOFF_SECONDS, MIN_RATE_LIMIT_BACKOFF_SECONDS..MAX_RATE_LIMIT_BACKOFF_SECONDS) ?: DEFAULT_RATE_LIMIT_BACKOFF_SECONDS).toLong()

    @Transactional
    fun setRateLimitBackoffSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_RATE_LIMIT_BACKOFF_SECONDS..MAX_RATE_LIMIT_BACKOFF_SECONDS) throw RateLimitBackoffOutOfRangeException(seconds)
        write(SettingNames.RATE_LIMIT_BACKOFF_SECONDS, seconds.toString(), by)
    }

    /** How often a workflow node looks at the run it called, in seconds. */
    fun workflowCallCheckSeconds(): Long =
        (number(SettingNames.WORKFLOW_CALL_CHECK_SECONDS, MIN_CALL_CHECK_SECONDS..MAX_CALL_CHECK_SECONDS) ?: DEFAULT_CALL_CHECK_SECONDS).toLong()

    @Transactional
    fun setWorkflowCallCheckSeconds(seconds: Int, by: String) {
        if (seconds !in MIN_CALL_CHECK_SECONDS..MAX_CALL_CHECK_SECONDS) throw CallCheckSecondsOutOfRangeException(seconds)
        write(SettingNames.WORKFLOW_CALL_CHECK_SECONDS, seconds.toString(), by)
    }

    // --- Working hours ---

    /** The zone working days are judged in: the stored one, else the server's own. */
    fun workingZone(): ZoneId =
        text(SettingNames.WORKING_TIMEZONE)?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    /** [workingZone]'s name. */
    fun workingTimezone(): String = workingZone().id

    /** A blank [zone] forgets the stored one; a name that is no zone is refused. */
    @Transactional
    fun setWorkingTimezone(zone: String?, by: String) {
        val given = zone?.trim().orEmpty()
        if (given.isEmpty()) return forget(SettingNames.WORKING_TIMEZONE)
        val named = try {
            ZoneId.of(given)
        } catch (_: DateTimeException) {
            throw UnknownTimeZoneException(given)
        }
        write(SettingNames.WORKING_TIMEZONE, named.id, by)
    }

    // --- Logging ---

    /** The levels set for log categories here, by category. */
    fun logLevels(): Map<String, String> =
        rows.findAll().filter { it.key.startsWith(SettingNames.LOG_LEVEL_PREFIX) }
            .mapNotNull { row -> row.value?.let { row.key.removePrefix(SettingNames.LOG_LEVEL_PREFIX) to it } }.toMap()

    /** Keeps [level] for log category [name]; a null [level] forgets it. */
    @Transactional
    fun setLogLevel(name: String, level: String?, by: String) =
        if (level == null) forget(SettingNames.LOG_LEVEL_PREFIX + name) else write(SettingNames.LOG_LEVEL_PREFIX + name, level, by)

    /** Minutes the root logger may stay below INFO, or null when not set here. */
    fun logRootRevertMinutes(): Int? = number(SettingNames.LOG_ROOT_REVERT_MINUTES, MIN_ROOT_REVERT_MINUTES..MAX_ROOT_REVERT_MINUTES)

    @Transactional
    fun setLogRootRevertMinutes(minutes: Int, by: String) {
        if (minutes !in MIN_ROOT_REVERT_MINUTES..MAX_ROOT_REVERT_MINUTES) throw LogRootRevertOutOfRangeException(minutes)
        write(SettingNames.LOG_ROOT_REVERT_MINUTES, minutes.toString(), by)
    }

    /** Seconds the log is followed, or null when not set here. */
    fun logFollowSeconds(): Int? = number(SettingNames.LOG_FOLLOW_SECONDS, MIN_LOG_FOLLOW_SECONDS..MAX_LOG_FOLLOW_SECONDS)

    // --- Rows ---

    private fun text(key: String): String? = rows.findByIdOrNull(key)?.value

    /** A stored "true" or "false"; anything else reads as not set. */
    private fun flag(key: String): Boolean? = text(key)?.toBooleanStrictOrNull()

    /** A stored number inside [range]; anything else reads as not set. */
    private fun number(key: String, range: IntRange): Int? = text(key)?.toIntOrNull()?.takeIf { it in range }

    /** Updates the stored row or makes one, stamping who changed it and when. */
    private fun write(key: String, value: String, by: String) {
        val held = rows.findByIdOrNull(key) ?: InstallationSetting(key)
        held.value = value
        held.lastModifiedAt = OffsetDateTime.now()
        held.lastModifiedBy = by
        rows.save(held)
    }

    /** Drops the stored row, so the configuration is in force again. */
    private fun forget(key: String) {
        if (rows.existsById(key)) rows.deleteById(key)
    }

    /** Defaults of the settings no properties class configures. */
    private companion object {
        const val DEFAULT_WIDGETS_PER_CHAT = 10
        const val DEFAULT_WIDGET_TIMER_SECONDS = 86_400
        const val DEFAULT_MODEL_ANSWER_MINUTES = 10
        const val DEFAULT_RATE_LIMIT_BACKOFF_SECONDS = 5
    }
}
