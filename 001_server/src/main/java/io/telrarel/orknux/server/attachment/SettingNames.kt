package io.telrarel.orknux.server.attachment

/**
 * The names the settings are stored under.
 */
object SettingNames {
    /** Whether any client may send an attachment at all. */
    const val ATTACHMENTS_ENABLED = "attachments.enabled"

    /** Whether chat is enabled. */
    const val CHAT_ENABLED = "chat.enabled"

    /** Whether chat may run commands. */
    const val CHAT_RUN_COMMANDS = "chat.run.commands"

    /** Whether diagram pictures are kept internal. */
    const val DIAGRAM_PICTURES_INTERNAL = "diagram.pictures.internal"

    /** Whether Slack is listened to. */
    const val SLACK_LISTENING = "slack.listening"

    /** Whether usage is tracked. */
    const val USAGE_TRACKING = "usage.tracking"

    /** The model chat completions are asked of. */
    const val CHAT_COMPLETION_MODEL = "chat.completion.model"

    /** Whether sessions are rated. */
    const val SESSION_RATINGS = "session.ratings"

    /** Whether the chats of a session are reviewed. */
    const val CHAT_REVIEWS = "session.reviews.chat"

    /** Whether metrics may go out without identifying the installation. */
    const val METRICS_ANONYMOUS = "metrics.anonymous"

    /** Days a revision is kept for. */
    const val REVISION_RETENTION_DAYS = "revision.retention.days"

    /** Days an execution's record is kept for. */
    const val EXECUTION_RETENTION_DAYS = "execution.retention.days"

    /** Minutes a task can be left queued for. */
    const val TASK_SWEEP_MINUTES = "task.sweep.minutes"

    /** Largest accepted plugin source, in KB. */
    const val PLUGIN_MAX_SOURCE_KB = "plugin.max.source.kb"

    /** How long a plugin is let to run, in seconds. */
    const val PLUGIN_TIMEOUT_SECONDS = "plugin.timeout.seconds"

    /** Most rounds a single chat may take. */
    const val CHAT_MAX_ROUNDS = "chat.max.rounds"

    /** How often a chat is retitled. */
    const val CHAT_RETITLE_EVERY = "chat.retitle.every"

    /** How long writing a title may take, in seconds. */
    const val CHAT_TITLE_SECONDS = "chat.title.seconds"

    /** Turns of context a completion is given. */
    const val CHAT_COMPLETION_CONTEXT_TURNS = "chat.completion.context.turns"

    /** The most a completion is allowed to write, in tokens. */
    const val CHAT_COMPLETION_MAX_TOKENS = "chat.completion.max.tokens"

    /** How long a completion may take to write, in milliseconds. */
    const val CHAT_COMPLETION_TIMEOUT_MILLIS = "chat.completion.timeout.millis"

    /** How long to pause before a completion is asked for, in milliseconds. */
    const val CHAT_COMPLETION_PAUSE_MILLIS = "chat.completion.pause.millis"

    /** Whether replies are suggested in chat. */
    const val CHAT_REPLY_SUGGESTIONS = "chat.reply.suggestions"

    /** The most reply suggestions may run to, in tokens. */
    const val CHAT_REPLY_SUGGESTIONS_MAX_TOKENS = "chat.reply.suggestions.max.tokens"

    /** How long reply suggestions may be waited for, in milliseconds. */
    const val CHAT_REPLY_SUGGESTIONS_TIMEOUT_MILLIS = "chat.reply.suggestions.timeout.millis"

    /** The largest video that can be carried into a chat, in MB. */
    const val CHAT_VIDEO_MAX_MB = "chat.video.max.mb"

    /** The largest attachment file, in MB. */
    const val UPLOAD_MAX_MB = "attachments.max.file.size.mb"

    /** Deepest an object may be nested. */
    const val OBJECT_MAX_DEPTH = "objects.max.depth"

    /** Largest prompt an image is drawn from. */
    const val IMAGE_MAX_PROMPT = "images.max.prompt"

    /** How many images are drawn at a time. */
    const val IMAGE_DRAWS_AT_ONCE = "images.draws.at.once"

    /** How strongly an image is harmonized. */
    const val IMAGE_HARMONIZE_STRENGTH = "images.harmonize.strength"

    /** The size an image is harmonized at. */
    const val IMAGE_HARMONIZE_SIZE = "images.harmonize.size"

    /** Longest an agent may be told to wait for, in seconds. */
    const val AGENT_SLEEP_SECONDS = "agent.sleep.seconds"

    /** How many times an agent may be told to wait, in a row. */
    const val AGENT_SLEEP_TIMES = "agent.sleep.times"

    /** How many agents an agent may be allowed to ask. */
    const val AGENT_MAX_SUBAGENTS = "agent.max.subagents"

    /** How many repeated tool calls are allowed. */
    const val MAX_REPEATED_TOOL_CALLS = "agent.max.repeated.tool.calls"

    /** For how long repeated tool calls are counted together, in seconds. */
    const val REPEATED_TOOL_CALLS_WINDOW = "agent.repeated.tool.calls.window.seconds"

    /** How many warnings are given about repeated tool calls. */
    const val REPEATED_TOOL_CALL_WARNINGS = "agent.repeated.tool.call.warnings"

    /** How many tool calls one message may hold. */
    const val MAX_TOOL_CALLS_AT_ONCE = "agent.max.tool.calls.at.once"

    /** Longest a stored value may be, in characters. */
    const val LONGEST_STORED_VALUE = "session.longest.stored.value"

    /** The scale drawings are made at. */
    const val DRAWING_SCALE = "drawing.scale"

    /** Tokens a session may reach before it is compacted. */
    const val SESSION_COMPACT_AFTER_TOKENS = "session.compact.after.tokens"

    /** Turns kept as they are when a session is compacted. */
    const val SESSION_COMPACTION_KEEP_TURNS = "session.compaction.keep.turns"

    /** The most a compaction summary may run to, in tokens. */
    const val SESSION_COMPACTION_SUMMARY_TOKENS = "session.compaction.summary.tokens"

    /** How many times compaction is attempted. */
    const val SESSION_COMPACTION_ATTEMPTS = "session.compaction.attempts"

    /** How many agents can be working at once. */
    const val AGENT_MAX_SUBAGENTS_AT_ONCE = "agent.max.subagents.at.once"

    /** How many workflow steps can run at once. */
    const val WORKFLOW_STEPS_AT_ONCE = "workflow.steps.at.once"

    /** How often a running workflow checks on a call it is waiting for, in seconds. */
    const val WORKFLOW_CALL_CHECK_SECONDS = "workflow.call.check.seconds"

    /** How often a step sends a heartbeat, in seconds. Zero turns it off. */
    const val WORKFLOW_STEP_HEARTBEAT_SECONDS = "workflow.step.heartbeat.seconds"

    /** How long a step may take, in seconds. */
    const val WORKFLOW_STEP_TIMEOUT_SECONDS = "workflow.step.timeout.seconds"

    /** How many times a workflow is restarted. */
    const val WORKFLOW_RESTART_ATTEMPTS = "workflow.restart.attempts"

    /** How long a cluster lease stands, in seconds. */
    const val CLUSTER_LEASE_SECONDS = "cluster.lease.seconds"

    /** The marker that sets a command apart. */
    const val COMMAND_MARKER = "command.marker"

    /** Whether sessions may be removed. */
    const val SESSIONS_REMOVABLE = "sessions.removable"

    /** Whether concealed calls are hidden in chats. */
    const val CONCEALED_CALLS_HIDDEN_IN_CHATS = "chat.concealed-calls.hidden"

    /** Whether sessions may be flagged. */
    const val SESSION_FLAGGING_ENABLED = "session.flagging.enabled"

    /** Whether the tools used for flagging may be adjusted. */
    const val SESSION_FLAG_TOOLS_ADJUSTABLE = "session.flag-tools.adjustable"

    /** The scratchpad's budget, in bytes. */
    const val SCRATCHPAD_BUDGET_BYTES = "scratchpad.budget.bytes"

    /** The budget for one scratchpad file, in bytes. */
    const val SCRATCHPAD_FILE_BUDGET_BYTES = "scratchpad.file.budget.bytes"

    /** Days a scratchpad is kept for. */
    const val SCRATCHPAD_KEEP_DAYS = "scratchpad.keep.days"

    /** The time zone working hours are in. */
    const val WORKING_TIMEZONE = "working.timezone"

    /** When a working day opens. */
    const val WORKING_DAY_OPENS = "working.day.opens"

    /** When a working day closes. */
    const val WORKING_DAY_CLOSES = "working.day.closes"

    /** The days not worked on. */
    const val WORKING_HOLIDAYS = "working.holidays"

    /** The hosts HTTP may be used with. */
    const val HTTP_HOSTS = "http.hosts"

    /** How many tools tool_find can be told to name. */
    const val TOOLS_NAMED_IN_SEARCH = "tools.named.in.search"

    /** The number of tools up to which their summary lines are kept in full. */
    const val TOOL_SUMMARIES_FULL_UP_TO = "tool.summaries.full.up.to"

    /** The percentage a tool's summary line can be trimmed by. */
    const val TOOL_SUMMARY_TRIM_PERCENT = "tool.summary.trim.percent"

    /** How long a session is counted as active, in seconds. */
    const val SESSIONS_ACTIVE_WINDOW_SECONDS = "sessions.active.window.seconds"

    /** How long to wait for the workspace copy lock, in seconds. */
    const val WORKSPACE_COPY_LOCK_WAIT_SECONDS = "workspace.copy.lock.wait.seconds"

    /** How long to back off after a model rate limit, in seconds. */
    const val RATE_LIMIT_BACKOFF_SECONDS = "model.rate.limit.backoff.seconds"

    /** How many characters one note may hold. */
    const val NOTE_MAX_CHARACTERS = "chat.note.max.characters"

    /** How many notes one chat may keep. */
    const val NOTE_MAX_COUNT = "chat.note.max.count"

    /** How many reviews one session may have. */
    const val REVIEWS_PER_SESSION = "session.reviews.max"

    /** How large a single stored value may be, in megabytes. */
    const val SESSION_VALUE_MAX_MB = "session.store.value.max.mb"

    /** How many times a turn is retried when the model's answer is empty. */
    const val EMPTY_ANSWER_RETRIES = "chat.retries.empty"

    /** How many times an unusable reply is put back to the model. */
    const val UNUSABLE_REPLY_RETRIES = "chat.retries.unusable"

    /** Longest wait for a model's answer, in minutes. */
    const val MODEL_ANSWER_LIMIT_MINUTES = "model.answer.limit.minutes"

    /** How often writing progress is shown, in milliseconds. */
    const val WRITING_PROGRESS_MILLIS = "writing.progress.millis"

    /** How long until writing is forgotten, in seconds. */
    const val WRITING_FORGOTTEN_SECONDS = "writing.forgotten.seconds"

    /** After how many seconds reading is shown. */
    const val READING_SHOWN_AFTER_SECONDS = "reading.shown.after.seconds"

    /** How often a workflow is autosaved, in milliseconds. */
    const val WORKFLOW_AUTOSAVE_MILLIS = "workflow.autosave.millis"

    /** How many widgets one chat may hold. */
    const val WIDGETS_PER_CHAT = "chat.widgets.max"

    /** Longest a widget timer may run, in seconds. */
    const val WIDGET_TIMER_MAX_SECONDS = "chat.widget.timer.max.seconds"

    /** How many keys one session's store holds. */
    const val SESSION_STORE_MAX_KEYS = "session.store.max.keys"

    /**
     * The prefix of a setting whose rest is a log category and whose value is the level the
     * category is written at.
     */
    const val LOG_LEVEL_PREFIX = "log.level."

    /** Minutes before the root logging level is reverted. */
    const val LOG_ROOT_REVERT_MINUTES = "logging.root.revert.minutes"

    /** How long the log is followed, in seconds. */
    const val LOG_FOLLOW_SECONDS = "logging.follow.seconds"

    /** How many releases are kept. */
    const val RELEASES_KEPT = "releases.kept"

    /** How many times booting a release is attempted. */
    const val RELEASE_BOOT_ATTEMPTS = "release.boot.attempts"

    /** How long a release is followed, in seconds. */
    const val RELEASE_FOLLOW_SECONDS = "release.follow.seconds"

    /** How large a release may be, in MB. */
    const val RELEASE_MAX_MB = "release.max.mb"

    /** How long a restart for a release is delayed, in seconds. */
    const val RELEASE_RESTART_DELAY_SECONDS = "release.restart.delay.seconds"

    /** How long a release download may take, in seconds. */
    const val RELEASE_DOWNLOAD_SECONDS = "release.download.seconds"

    /** How many times a release download is attempted. */
    const val RELEASE_DOWNLOAD_ATTEMPTS = "release.download.attempts"

    /** How long to back off between release download attempts, in seconds. */
    const val RELEASE_DOWNLOAD_BACKOFF_SECONDS = "release.download.backoff.seconds"

    /** The longest back-off between release download attempts, in seconds. */
    const val RELEASE_DOWNLOAD_BACKOFF_MAX_SECONDS = "release.download.backoff.max.seconds"

    /** The schema floor for releases. */
    const val RELEASE_SCHEMA_FLOOR = "release.schema.floor"
}
