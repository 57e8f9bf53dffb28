package io.telrarel.orknux.server.attachment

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
