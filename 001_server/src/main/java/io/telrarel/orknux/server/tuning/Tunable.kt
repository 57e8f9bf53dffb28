/*
 * Describes the numbers an administrator may tune on the server. Each entry records its key, its
 * fallback, the lowest and highest value it accepts, and the section, unit, label and hint it is
 * shown with. Most entries write these out directly. A few take key, fallback and range from a
 * ConnectionKnob or ExecutionKnob through the secondary constructors, so those numbers are kept
 * with the knob. The key does three jobs: byKey finds an entry by it, and it names both the system
 * property and the environment variable that carry the entry. accepts tests a value against the
 * entry's range. Nothing here reads a property or variable, or keeps a current value.
 */
package io.telrarel.orknux.server.tuning

import io.telrarel.orknux.connector.ConnectionKnob
import io.telrarel.orknux.workflow.ExecutionKnob

/**
 * A number the server reads that an administrator may tune.
 *
 * Each has a key, a fallback, the range it accepts, the section and unit it is shown under, and the
 * label and hint that describe it.
 */
enum class Tunable(
    val key: String,
    val fallback: Int,
    val least: Int,
    val most: Int?,
    val section: TuningSection,
    val unit: TuningUnit,
    val label: String,
    val hint: String,
) {
    // --- Models --------------------------------------------------------------------------------

    MODEL_RETRY_AFTER_LONGEST_SECONDS(
        ConnectionKnob.RETRY_AFTER_LONGEST_SECONDS,
        TuningSection.MODELS, TuningUnit.SECONDS,
        "The longest Retry-After a model call waits out",
        "A provider answering 429 with a Retry-After is waited out on the spot, below any node's own " +
            "retry policy, when the model accepts it. A longer wait than this is handed back to the " +
            "node instead of holding a worker. Zero never waits.",
    ),
    /**
     * Key, fallback and range come from ConnectionKnob.RETRY_AFTER_ATTEMPTS. A change to its
     * default or bounds belongs on that knob; this entry adds only the section, unit, label and
     * hint.
     */
    MODEL_RETRY_AFTER_ATTEMPTS(
        ConnectionKnob.RETRY_AFTER_ATTEMPTS, TuningSection.MODELS, TuningUnit.TIMES,
        "How many Retry-Afters one model call waits out",
        "After this many, the call fails and the node's retry policy decides what happens next.",
    ),
    /**
     * Also built from a ConnectionKnob, so its range is whatever that knob declares. The SECONDS
     * unit here is only the label the tuned number is shown with.
     */
    MODEL_THROTTLE_LONGEST_DELAY_SECONDS(
        ConnectionKnob.THROTTLE_LONGEST_DELAY_SECONDS, TuningSection.MODELS, TuningUnit.SECONDS,
        "The longest a throttled model call is held",
        "A model or provider with a token rate holds calls that would overshoot it. The hold grows " +
            "with how far over the rate the window is, and stops growing here, so an overshoot is a " +
            "delay and not an outage.",
    ),
    /**
     * The last of the four connector knobs grouped under MODELS. All four use the knob-taking
     * constructor, so none has a literal fallback in this file.
     */
    MODEL_IMAGE_FETCH_SECONDS(
        ConnectionKnob.IMAGE_FETCH_SECONDS, TuningSection.MODELS, TuningUnit.SECONDS,
        "How long fetching a drawn picture may take",
        "Some image models answer with a link rather than the picture; this is how long collecting " +
            "it from that link may take.",
    ),
    /**
     * Key "model.speed.calls" with fallback 50 and a floor of 1. most is null, so accepts(0) is
     * false and accepts(1_000_000) is true. Its property is orknux.tuning.model.speed.calls.
     */
    MODEL_SPEED_CALLS(
        "model.speed.calls", 50, 1, null, TuningSection.MODELS, TuningUnit.ITEMS,
        "How many recent calls a model's speed is averaged over",
        "A model's page averages the speeds its provider reported over this many of its newest " +
            "calls, and a session's page lists this many of its newest calls with theirs. Only " +
            "providers that report timings, such as llama.cpp, have any.",
    ),
    /**
     * Fallback 1000 with a floor of 10, so accepts(9) is false. With no ceiling, the 43,200 the
     * hint mentions is accepted. Its variable is ORKNUX_TUNING_MODEL_SPEED_POINTS.
     */
    MODEL_SPEED_POINTS(
        "model.speed.points", 1000, 10, null, TuningSection.MODELS, TuningUnit.ITEMS,
        "How many points a model's speed chart draws",
        "A model's speed chart averages its calls per minute, hour, day, month or year over the " +
            "dates chosen. Past this many periods that had calls, it draws the newest this many " +
            "and says so; minutes over thirty days are 43,200.",
    ),

    // --- Agents --------------------------------------------------------------------------------

    AGENT_WAIT_DEFAULT_SECONDS(
        "agent.wait.default.seconds", 30, 1, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long agent_wait waits when not told",
        "An agent that has asked other agents may wait for them with agent_wait; this is how long, " +
            "when it does not say. It returns as soon as one of them finishes.",
    ),
    /**
     * Fallback 300, floor 1, no ceiling. accepts tests only this entry's own range. It never
     * compares this value with AGENT_WAIT_DEFAULT_SECONDS, so a default larger than this longest
     * wait passes both checks.
     */
    AGENT_WAIT_LONGEST_SECONDS(
        "agent.wait.longest.seconds", 300, 1, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "The longest agent_wait may wait",
        "A model that may sleep for an hour will. An agent asking for longer is given this.",
    ),
    /**
     * The floor is 0, so accepts(0) is true. Zero is a valid setting here, unlike most entries in
     * this section, which start at 1.
     */
    AGENT_ANSWER_DATED_AFTER_SECONDS(
        "agent.answer.dated.after.seconds", 120, 0, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How old an asked agent's answer is before it says when it was asked",
        "An answer that comes back long after its question is told to the agent with the time it was " +
            "asked and how long ago, so it is not read as the reply to whatever the person wrote last. " +
            "Quicker answers are left as they are.",
    ),
    /**
     * Fallback 20, floor 1, unbounded above. Its property is orknux.tuning.tools.loaded.at.once.
     */
    TOOLS_LOADED_AT_ONCE(
        "tools.loaded.at.once", 20, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many findable tools one search loads",
        "An agent with more tools than its briefing names finds the rest with tool_find. This is how " +
            "many of the matches one search hands it at once; the rest are counted and a narrower " +
            "search finds them.",
    ),
    /**
     * Fallback 20, floor 1. This default and the page default below are held to
     * ADMIN_WORKSPACE_ROWS_MOST only outside this enum. accepts(150) is true here even though 150
     * exceeds the most's fallback of 100.
     */
    ADMIN_WORKSPACE_ROWS_DEFAULT(
        "admin.workspace.rows.default", 20, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many rows an admin workspace's read answers when not told",
        "An admin workspace's agent listing another workspace's sessions, chats, agents and the " +
            "like gets this many when it does not ask for a number.",
    ),
    /**
     * Fallback 50, floor 1, no ceiling. Like the entry above, its range is checked on its own.
     */
    ADMIN_WORKSPACE_PAGE_ROWS_DEFAULT(
        "admin.workspace.page.rows.default", 50, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many rows an admin page read answers when not told",
        "Reports, audit, users and the other admin pages an admin workspace's agent reads answer " +
            "this many rows when it does not ask for a number.",
    ),
    /**
     * Fallback 100, floor 1, no ceiling. Lowering it below 20 or 50 passes accepts without
     * touching the two defaults above.
     */
    ADMIN_WORKSPACE_ROWS_MOST(
        "admin.workspace.rows.most", 100, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "The most rows one admin workspace read answers",
        "An agent asking for more is given this many; the two defaults above are held to it too.",
    ),
    /**
     * The key "agent.temporary.per.conversation" does not follow the constant's word order. byKey,
     * the property and the variable ORKNUX_TUNING_AGENT_TEMPORARY_PER_CONVERSATION all follow the
     * key. The floor is 0, so zero is accepted.
     */
    TEMPORARY_AGENTS_PER_CONVERSATION(
        "agent.temporary.per.conversation", 5, 0, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many agents one conversation may create",
        "An agent allowed to create agents makes temporary ones with agent_create, for the " +
            "conversation it is in. Past this many, another is refused until one is dismissed. " +
            "Zero lets none be created.",
    ),
    /**
     * Counted in HOURS. The fallback of 24 is one day, and the floor of 1 is one hour.
     */
    TEMPORARY_AGENTS_IDLE_HOURS(
        "agent.temporary.idle.hours", 24, 1, null, TuningSection.AGENTS, TuningUnit.HOURS,
        "How long a temporary agent outlives a quiet conversation",
        "A temporary agent belongs to the conversation that created it. Once that conversation has " +
            "had nothing happen in it for this long, the agent is removed.",
    ),
    /**
     * Fallback 5, floor 1. Nothing in this enum keeps it at or below GOAL_ITERATIONS_MOST; each
     * passes accepts on its own range.
     */
    GOAL_ITERATIONS_DEFAULT(
        "goal.iterations.default", 5, 1, null, TuningSection.AGENTS, TuningUnit.TIMES,
        "How many turns a goal gets when not told",
        "A goal - /goal in a chat, or goal_start - has the agent work until a reviewer judges its " +
            "condition met. This is how many of its turns are judged before it stops, when nobody " +
            "says.",
    ),
    /**
     * Fallback 20, floor 1, no ceiling. It is four times the default goal's fallback of 5, but
     * that ratio is not enforced here.
     */
    GOAL_ITERATIONS_MOST(
        "goal.iterations.most", 20, 1, null, TuningSection.AGENTS, TuningUnit.TIMES,
        "The most turns one goal may take",
        "Every turn of a goal is a full turn of the agent and a call to its reviewer, paid for " +
            "like any other. A goal asking for more is refused.",
    ),
    /**
     * The floor is 1000 characters, so accepts(999) is false. The fallback is 20000, and there is
     * no ceiling.
     */
    GOAL_REVIEW_CHARS(
        "goal.review.chars", 20000, 1000, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much of a goal's work its reviewer reads",
        "The reviewer of a goal is handed the agent's answer and the conversation's scratchpads, " +
            "each cut to this many characters.",
    ),
    /**
     * Fallback 10, floor 1, no ceiling. Its variable is ORKNUX_TUNING_SESSION_FLAGS_MOST.
     */
    SESSION_FLAGS_MOST(
        "session.flags.most", 10, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "The most flags one conversation may hold open",
        "An agent flags the conversation it is in with flag_session for Admin > Reports > Flags. " +
            "Past this many open flags, another is refused until one is cleared.",
    ),
    /**
     * Fallback 8, floor 1. Zero is refused by accepts, so a setting can never turn searches off
     * entirely.
     */
    TOOL_SEARCHES_AT_ONCE(
        "tools.searches.at.once", 8, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many names or searches one tool_find call may carry",
        "What an agent asks for beyond this in one call is ignored.",
    ),
    /**
     * One of the few entries with an upper bound. accepts(1) and accepts(90) are true; accepts(0)
     * and accepts(91) are false. By the hint, with the fallback of 10 and one character per token,
     * a 100,000-token window gives 10,000 characters.
     */
    TOOL_RESULT_WINDOW_PERCENT(
        "tool.result.window.percent", 10, 1, 90, TuningSection.AGENTS, TuningUnit.PERCENT,
        "How much of the model's window one tool result may take",
        "A longer answer is cut to this share of the model's context window, counted at the " +
            "characters a token below, and the model is told how long it was and how to read the " +
            "rest. Applies to models whose window is known.",
    ),
    /**
     * The fallback of 1 is also the floor, the lowest value accepts allows. accepts(0) is false,
     * and there is no ceiling. Raising it multiplies the characters a window share becomes.
     */
    TURN_WINDOW_CHARS_PER_TOKEN(
        "turn.window.chars.per.token", 1, 1, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How many characters a token is counted as against the window",
        "What turns a share of the model's window into a length to cut at. One never lets a result " +
            "past its share; markup and numbers come to barely more than one a token, prose to about " +
            "four.",
    ),
    /**
     * Bounded on both sides: accepts(5) through accepts(75) are true, and 4 and 76 are false. The
     * fallback is 25.
     */
    TURN_WINDOW_RESERVE_PERCENT(
        "turn.window.reserve.percent", 25, 5, 75, TuningSection.AGENTS, TuningUnit.PERCENT,
        "How much of the model's window a shrunk turn leaves free",
        "A turn the provider refuses as too long is summarised and cut until it fits the window " +
            "less this share, which is left for the tool list, the instructions and the answer.",
    ),
    /**
     * The key "scratchpad.pads" shares no words with SCRATCHPADS_MOST, so search for the key when
     * tracing where it is read. Its property is orknux.tuning.scratchpad.pads.
     */
    SCRATCHPADS_MOST(
        "scratchpad.pads", 50, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many scratchpads one session may open",
        "Scratchpads are an agent's working files; what they may hold in bytes is set under " +
            "Scratchpads.",
    ),
    /**
     * Fallback 200, floor 1, no ceiling. It is independent of SHEET_CELLS_MOST further down, which
     * has a different key and section.
     */
    SHEET_ROWS_MOST(
        "sheet.rows.most", 200, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many rows one read of a CSV or a workbook answers",
        "An agent reading an attached sheet is handed this many rows at a time and told where the " +
            "rest begin, so a large file is read in pages rather than all at once.",
    ),
    /**
     * Floor 1000, fallback 60000. Its variable is ORKNUX_TUNING_SHEET_ANSWER_CHARACTERS.
     */
    SHEET_ANSWER_CHARACTERS(
        "sheet.answer.characters", 60000, 1000, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much of a sheet one read hands a model",
        "A page of rows stops early once its cells come to this many characters. A model pays for " +
            "every character it is handed.",
    ),
    /**
     * Counted in MB. The fallback is 100 and the floor is 1, with nothing above.
     */
    SHEET_UNPACKED_MB(
        "sheet.unpacked.mb", 100, 1, null, TuningSection.AGENTS, TuningUnit.MB,
        "The most one part of a workbook may unpack to",
        "An .xlsx or an .ods is a zip, and a small one can unpack to gigabytes. A workbook with a " +
            "part larger than this is refused rather than read.",
    ),
    /**
     * Fallback 50, floor 1, no ceiling.
     */
    XML_MATCHES_MOST(
        "xml.matches.most", 50, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many matches one XML or SVG question lists",
        "An agent querying an XML file or measuring an SVG is handed this many nodes or rows at a time, " +
            "with the total counted, and pages through the rest.",
    ),
    /**
     * Counted in MB. The fallback is 20 and the floor is 1.
     */
    XML_FILE_MB(
        "xml.file.mb", 20, 1, null, TuningSection.AGENTS, TuningUnit.MB,
        "The largest XML or SVG file an agent may query or measure",
        "A larger file is refused rather than parsed. Parsing holds the whole document in memory, " +
            "several times its size.",
    ),
    /**
     * The floor is 20 characters, so accepts(19) is false. The fallback is 200.
     */
    XML_ATTRIBUTE_CHARACTERS(
        "xml.attribute.characters", 200, 20, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much of a long attribute or text an XML query shows",
        "A longer value, such as an SVG path's d, is cut to this with its length said, unless the " +
            "agent asks for it in full.",
    ),
    /**
     * A PERCENT with no ceiling. Unlike the percents that stop at 90, 75 or 100, accepts(250) is
     * true here. The fallback is 100 and the floor is 1.
     */
    SVG_GROUP_GAP_PERCENT(
        "svg.group.gap.percent", 100, 1, null, TuningSection.AGENTS, TuningUnit.PERCENT,
        "How close SVG shapes must be to be grouped, when the agent gives no gap",
        "Grouping shapes by proximity, such as pads into footprints, joins two whose edges are " +
            "within this share of the shapes' median nearest-neighbour pitch.",
    ),
    /**
     * The floor is 20 and the fallback is 200, the same range as XML_ATTRIBUTE_CHARACTERS but
     * under its own key.
     */
    PDF_SNIPPET_CHARACTERS(
        "pdf.snippet.characters", 200, 20, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much text around each PDF search match is shown",
        "A search of a PDF answers the page of each match and this much of the text around it.",
    ),
    /**
     * Fallback 20, floor 1, no ceiling.
     */
    PDF_MATCHES_MOST(
        "pdf.matches.most", 20, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many matches one PDF search lists",
        "The total is always counted; past this the agent is told how many more there are.",
    ),
    /**
     * Floor 1000, fallback 200000. Its property is orknux.tuning.pdf.read.characters.
     */
    PDF_READ_CHARACTERS(
        "pdf.read.characters", 200000, 1000, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much text one PDF read answers",
        "A read stops at the last whole page under this and says which page to read on from.",
    ),
    /**
     * The floor is 0, so accepts(0) is true. The fallback is 16, and there is no ceiling.
     */
    PDF_TEXT_DOCUMENTS(
        "pdf.text.documents", 16, 0, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "How many PDFs' text is kept for searching again",
        "The text of a searched PDF is kept in memory by its content, per session, so a second " +
            "search does not read the file again. The least recently searched goes first; 0 keeps " +
            "none.",
    ),
    /**
     * Fallback 20, floor 1. It is set apart from PDF_STEP_PAGES; nothing here requires the step to
     * be smaller than this threshold.
     */
    PDF_LONG_PAGES(
        "pdf.long.pages", 20, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "Pages from which an attached PDF is read a part at a time",
        "An agent handed a PDF of at least this many pages is told to read it a few pages at a time " +
            "and summarise each part before going on, rather than reading it whole.",
    ),
    /**
     * Fallback 5, floor 1. A value larger than PDF_LONG_PAGES still passes accepts.
     */
    PDF_STEP_PAGES(
        "pdf.step.pages", 5, 1, null, TuningSection.AGENTS, TuningUnit.ITEMS,
        "Pages in one part of a long attached PDF",
        "How many pages the agent is told to read at a time from a PDF long enough to be read in " +
            "parts.",
    ),

    /**
     * Fallback 2 seconds, floor 1, no ceiling. A fraction of a second cannot be expressed, since
     * the values are Int.
     */
    REGEX_MATCH_SECONDS(
        "regex.match.seconds", 2, 1, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long one regular expression somebody wrote may take to match",
        "Watcher conditions, scratchpad searches, workflow conditions and HTTP tool rules run " +
            "patterns this server did not write. One still matching after this is stopped and " +
            "counts as no match; a watcher it belongs to ends and tells its agent why.",
    ),
    /**
     * Floor 10000, fallback 1000000, no ceiling. Its variable is
     * ORKNUX_TUNING_WATCHER_MATCH_CHARACTERS.
     */
    WATCHER_MATCH_CHARACTERS(
        "watcher.match.characters", 1000000, 10000, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "The longest result a watcher's regular expression is held against",
        "A watcher whose tool answers with more than this ends, and tells its agent to point " +
            "tool_result_path at the part that matters.",
    ),
    /**
     * Floor 500, fallback 10000. It is checked only against its own range, so it may be set above
     * WATCHER_MATCH_CHARACTERS.
     */
    WATCHER_RESULT_CHARACTERS(
        "watcher.result.characters", 10000, 500, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much of a watcher's result is kept and shown to its agent",
        "Each check keeps the beginning of what the tool returned, and the message that wakes the " +
            "agent carries the same; the rest is cut, and the message says how much. The condition " +
            "is still held against all of it.",
    ),

    /**
     * The floor is 5 seconds, so accepts(4) is false. The fallback of 300 is five minutes.
     */
    CODE_RUN_SECONDS(
        "code.run.seconds", 300, 5, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long a program an agent runs with code_run may take",
        "Longer than a function's limit, because such a program may call the agent's own tools in " +
            "a loop - a status per hundred orders - and every call is waited for. Past this it is " +
            "stopped, and the agent is told so.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 500, counted in TIMES.
     */
    CODE_RUN_TOOL_CALLS(
        "code.run.tool.calls", 500, 0, null, TuningSection.AGENTS, TuningUnit.TIMES,
        "How many of its tools one code_run program may call",
        "Each call past this is refused in words rather than run, so a loop that never ends stops " +
            "spending somebody's API. 0 lets a program call none.",
    ),

    // --- Code and the outside world ------------------------------------------------------------

    HTTP_TIMEOUT_SECONDS(
        "http.timeout.seconds", 30, 1, null, TuningSection.CODE, TuningUnit.SECONDS,
        "How long one HTTP request from a tool may take",
        "The http_request and download tools an agent calls. A function's own orknux.http is " +
            "bounded by the function's timeout instead.",
    ),
    /**
     * Floor 1000, fallback 200000. It sits under the CODE section together with the HTTP timeout
     * above.
     */
    HTTP_BODY_CHARACTERS(
        "http.body.characters", 200000, 1000, null, TuningSection.CODE, TuningUnit.CHARACTERS,
        "How much of an HTTP answer a tool hands a model",
        "The rest is cut. A model pays for every character it is handed, so this is a cost as much " +
            "as a size.",
    ),
    /**
     * Counted in MB. The fallback is 5 and the floor is 1.
     */
    HTTP_DOWNLOAD_MB(
        "http.download.mb", 5, 1, null, TuningSection.CODE, TuningUnit.MB,
        "The largest file a tool may download",
        "What the download tool fetches is kept in the session's store; anything larger is refused " +
            "before it is kept.",
    ),
    /**
     * Counted in MB. The fallback is 5 and the floor is 1, matching HTTP_DOWNLOAD_MB but tuned
     * under its own key, picture.url.mb.
     */
    PICTURE_URL_MB(
        "picture.url.mb", 5, 1, null, TuningSection.CODE, TuningUnit.MB,
        "The largest picture an agent may fetch from an address to look at",
        "picture_view given an image's address fetches it into the session's store and shows it; a " +
            "larger answer is refused as it is read, and nothing of it is kept.",
    ),

    /**
     * Fallback 20, floor 1, no ceiling.
     */
    SEARCH_RESULTS_MOST(
        "search.results.most", 20, 1, null, TuningSection.CODE, TuningUnit.ITEMS,
        "The most results one web search may ask for",
        "An agent asking for more is given this many.",
    ),
    /**
     * Fallback 20 seconds, floor 1. Its property is orknux.tuning.search.timeout.seconds.
     */
    SEARCH_TIMEOUT_SECONDS(
        "search.timeout.seconds", 20, 1, null, TuningSection.CODE, TuningUnit.SECONDS,
        "How long one web search may take",
        "Counted for the search provider's answer, not for reading the pages it names.",
    ),
    /**
     * Key, fallback and range come from ExecutionKnob.SCRIPT_LOG_LINES through the second
     * secondary constructor. Only the CODE section and LINES unit are decided here.
     */
    SCRIPT_LOG_LINES(
        ExecutionKnob.SCRIPT_LOG_LINES, TuningSection.CODE, TuningUnit.LINES,
        "How many lines one function call may log back",
        "The lines are handed back with the answer and shown on the run; past this many they still " +
            "reach the server's log but no longer travel with the result.",
    ),

    // --- Commands from the chat ----------------------------------------------------------------

    COMMAND_TIMEOUT_SECONDS(
        "command.timeout.seconds", 600, 1, null, TuningSection.COMMANDS, TuningUnit.SECONDS,
        "How long a command run from the chat may take",
        "A command run with the Run button on a chat answer is stopped after this long. An elevated " +
            "one counts the time the administrator prompt waits for an answer. Its output stays " +
            "readable for as long again after it ends.",
    ),
    /**
     * Floor 1000, fallback 200000, no ceiling.
     */
    COMMAND_OUTPUT_CHARACTERS(
        "command.output.characters", 200000, 1000, null, TuningSection.COMMANDS, TuningUnit.CHARACTERS,
        "How much of a command's output is kept",
        "What a command run from the chat prints past this is dropped, and the page says it was cut. " +
            "The command runs on regardless.",
    ),

    // --- Media ---------------------------------------------------------------------------------

    STEP_PICTURES_MOST(
        "pictures.per.run", 20, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many pictures one workflow run or task may draw",
        "Drawing is the most expensive call there is. Zero refuses every drawing.",
    ),
    /**
     * The floor is 0, so accepts(0) is true. The fallback is 20, the same as STEP_PICTURES_MOST.
     */
    STEP_SPEECHES_MOST(
        "speeches.per.run", 20, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many times one workflow run may speak",
        "Each is a call to a speech model. Zero refuses every one.",
    ),
    /**
     * Bounded on both sides: 25 through 400 are accepted, and 24 and 401 are not. The fallback of
     * 100 sits inside that span.
     */
    SPEECH_SPEED_PERCENT(
        "speech.speed.percent", 100, 25, 400, TuningSection.MEDIA, TuningUnit.PERCENT,
        "How fast answers are read aloud",
        "For whoever has not chosen a speed in voice mode; 100 is the speech model's own pace.",
    ),
    /**
     * Counted in MB. The fallback is 20 and the floor is 1. Its variable is
     * ORKNUX_TUNING_CHAT_AUDIO_MAX_MB.
     */
    CHAT_AUDIO_MAX_MB(
        "chat.audio.max.mb", 20, 1, null, TuningSection.MEDIA, TuningUnit.MB,
        "The largest sound a chat message may send to a model",
        "An mp3, wav or flac goes to a model that takes audio as itself, in base64 on every round of " +
            "its turn; a larger one is refused before the model is asked.",
    ),
    /**
     * The floor is 10, so accepts(9) is false. The fallback is 2000.
     */
    MIDI_READ_NOTES(
        "midi.read.notes", 2000, 10, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many notes midi_read lists from one file",
        "Past this many the answer stops listing them and says how many more there were; the tracks, " +
            "tempo and time signature are still given whole.",
    ),

    /**
     * Fallback 300 seconds, floor 1, no ceiling.
     */
    MIDI_RENDER_LONGEST_SECONDS(
        "midi.render.longest.seconds", 300, 1, null, TuningSection.MEDIA, TuningUnit.SECONDS,
        "The longest piece midi_render turns into sound",
        "A MIDI file that plays for longer is refused before anything is synthesised; the sound it " +
            "would make is kept whole in the session, so this also bounds its size.",
    ),
    /**
     * Accepts 8000 through 48000 in HERTZ. The fallback 44100 passes, while 96000 or 7999 fails
     * accepts.
     */
    MIDI_RENDER_SAMPLE_RATE(
        "midi.render.sample.rate", 44100, 8000, 48000, TuningSection.MEDIA, TuningUnit.HERTZ,
        "The sample rate midi_render synthesises at",
        "Every format is rendered at this rate, in stereo: 44100 is a CD's, 48000 a video's, and " +
            "lower makes smaller files that sound duller.",
    ),
    /**
     * Accepts 32 through 320 in KILOBITS_PER_SECOND. The fallback is 192.
     */
    MIDI_RENDER_MP3_KBITS(
        "midi.render.mp3.kbits", 192, 32, 320, TuningSection.MEDIA, TuningUnit.KILOBITS_PER_SECOND,
        "The bitrate of an MP3 midi_render encodes",
        "Higher is closer to the FLAC and larger; FLAC and WAV are lossless and take no bitrate.",
    ),

    /**
     * Floor 10, fallback 2000, no ceiling.
     */
    WIREFRAME_ELEMENTS_MOST(
        "wireframe.elements.most", 2000, 10, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many elements one wireframe may hold",
        "A save, from the editor or from a model drawing in it, that would leave more is refused " +
            "and says how many there were.",
    ),
    /**
     * Floor 1000, fallback 100000.
     */
    WIREFRAME_HTML_INLINE_CHARACTERS(
        "wireframe.html.inline.characters", 100000, 1000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long a wireframe's HTML may be and still be handed to a model",
        "A longer page is answered with the link to download it instead of the page itself.",
    ),
    /**
     * Accepts 200 through 4096 PIXELS, with a fallback of 1600. This is the same range as
     * DIAGRAM_PICTURE_PIXELS and DOCUMENT_SVG_PIXELS, but each is tuned separately.
     */
    WIREFRAME_PICTURE_PIXELS(
        "wireframe.picture.pixels", 1600, 200, 4096, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How wide the picture of a wireframe an agent drew may be",
        "The picture put in a chat beside the wireframe's link; a wider drawing is scaled down to this.",
    ),
    /**
     * Floor 100, fallback 50000. It sits under MEDIA even though the sheet-reading limits above
     * sit under AGENTS; the section field, not the position in the list, decides that.
     */
    SHEET_CELLS_MOST(
        "sheet.cells.most", 50000, 100, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many filled cells one sheet may hold",
        "A save or an import, from the editor or from a model writing in it, that would leave more is refused " +
            "and says how many there were.",
    ),
    /**
     * Counted in MB. The fallback is 25 and the floor is 1.
     */
    SHEET_IMPORT_MB(
        "sheet.import.mb", 25, 1, null, TuningSection.MEDIA, TuningUnit.MB,
        "How large a file a sheet is made from",
        "A larger .xlsx, .xls, .ods or .csv is refused by Import, which says how large it was.",
    ),

    /**
     * Floor 100, fallback 5000.
     */
    DIAGRAM_NOTE_CHARACTERS(
        "diagram.note.characters", 5000, 100, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long a diagram node's notes may be",
        "A save, from the editor or from an agent, with longer notes on a node is refused and names " +
            "the node.",
    ),
    /**
     * Same range and fallback as the notes limit above: floor 100, fallback 5000.
     */
    DIAGRAM_LABEL_CHARACTERS(
        "diagram.label.characters", 5000, 100, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long a diagram shape's or line's text may be",
        "A save, from the editor or from an agent, keeps this much of a longer one and drops the rest.",
    ),
    /**
     * Floor 1000, fallback 20000. Its property is orknux.tuning.diagram.source.characters.
     */
    DIAGRAM_SOURCE_CHARACTERS(
        "diagram.source.characters", 20000, 1000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much a diagram's code or Jira shape keeps of what it read",
        "Code past this is cut off at the end of the shape; read fewer lines with #L10-L40 on its " +
            "address.",
    ),
    /**
     * Floor 100, fallback 2000, no ceiling.
     */
    DIAGRAM_DESCRIPTION_CHARACTERS(
        "diagram.description.characters", 2000, 100, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long a diagram's description may be",
        "A longer one is refused, from the editor and from an agent alike.",
    ),
    /**
     * Floor 10, fallback 2000.
     */
    DIAGRAM_ITEMS_MOST(
        "diagram.items.most", 2000, 10, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many nodes and connections one diagram may hold",
        "A save that would leave more is refused and says how many there were.",
    ),
    /**
     * Fallback 20, floor 1.
     */
    DIAGRAM_SEARCH_HITS(
        "diagram.search.hits", 20, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many hits a diagram search answers with",
        "The best matches first; an agent searching for more narrows its words.",
    ),
    /**
     * The floor is 0, so accepts(0) is true. The fallback is 200.
     */
    DIAGRAM_NOTES_SHOWN_CHARACTERS(
        "diagram.notes.shown.characters", 200, 0, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much of each node's notes a whole diagram read shows",
        "Notes past this are cut and marked; reading one node gives its notes whole.",
    ),
    /**
     * Accepts 200 through 4096 PIXELS, with a fallback of 1600.
     */
    DIAGRAM_PICTURE_PIXELS(
        "diagram.picture.pixels", 1600, 200, 4096, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How wide the picture of a diagram may be",
        "The picture put in a chat beside the diagram's link, and the PNG and PDF an agent exports; " +
            "a wider drawing is scaled down to this.",
    ),
    /**
     * Counted in MINUTES. The fallback is 5 and the floor is 1.
     */
    DIAGRAM_VERSION_MINUTES(
        "diagram.version.minutes", 5, 1, null, TuningSection.MEDIA, TuningUnit.MINUTES,
        "How often a diagram being edited keeps a version",
        "While somebody edits a diagram, a version is kept at most this often, so their work can " +
            "be rolled back to any point in it; each chat turn and each agent's change keeps one " +
            "of its own.",
    ),
    /**
     * The floor is 0, so zero passes accepts. The fallback is 50.
     */
    DIAGRAM_VERSIONS_KEPT(
        "diagram.versions.kept", 50, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many versions of each diagram are kept",
        "The oldest go first as a save adds one; 0 keeps them all. The days component history is " +
            "kept for do not apply to diagrams.",
    ),

    /**
     * The floor is 10000 and the fallback is 2000000, with nothing above.
     */
    DOCUMENT_CHARACTERS_MOST(
        "document.characters.most", 2000000, 10000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long one document's stored content may be",
        "A save, from the editor or from a model writing in it, that would make it longer is " +
            "refused and says how long it was.",
    ),
    /**
     * Floor 1000, fallback 100000. It is separate from DOCUMENT_CHARACTERS_MOST, and a value above
     * it still passes accepts.
     */
    DOCUMENT_MARKDOWN_INLINE_CHARACTERS(
        "document.markdown.inline.characters", 100000, 1000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much of a document's Markdown is handed to a model",
        "A longer document is handed over cut at this length, with a note saying how long it is.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 20000.
     */
    DOCUMENT_MARKS_CARRY_CHARACTERS(
        "document.marks.carry.characters", 20000, 0, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much rewritten text keeps its colours and highlights",
        "When a model rewrites more than this, colours and highlights it did not write back are " +
            "not carried over, and the highlights lost are named in its answer.",
    ),
    /**
     * Accepts 200 through 4096 PIXELS, with a fallback of 1600.
     */
    DOCUMENT_SVG_PIXELS(
        "document.svg.pixels", 1600, 200, 4096, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How wide an SVG put in a document is drawn",
        "A drawing an agent hands over as SVG is kept as a picture this many pixels wide.",
    ),
    /**
     * Counted in MB. The fallback is 25 and the floor is 1, the same as SHEET_IMPORT_MB but under
     * its own key.
     */
    DOCUMENT_IMPORT_MB(
        "document.import.mb", 25, 1, null, TuningSection.MEDIA, TuningUnit.MB,
        "How large a file a document imports",
        "A larger file is refused by the editor's Import, which says how large it was.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 200.
     */
    DOCUMENT_IMPORT_PICTURES_MOST(
        "document.import.pictures.most", 200, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many pictures one import keeps",
        "Past it the file's other pictures are left out and counted; its words still come in.",
    ),
    /**
     * The fallback equals the floor of 2, so accepts(1) is false and the default is already the
     * lowest allowed.
     */
    DOCUMENT_IMPORT_TABLE_ROWS_LEAST(
        "document.import.table.rows.least", 2, 2, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many rows a table read from a PDF has at least",
        "Fewer, and its words come in as paragraphs.",
    ),
    /**
     * Like the rows entry above, the fallback equals the floor of 2, so the default is the
     * smallest setting.
     */
    DOCUMENT_IMPORT_TABLE_COLUMNS_LEAST(
        "document.import.table.columns.least", 2, 2, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many columns a table read from a PDF has at least",
        "Fewer, and its words come in as paragraphs.",
    ),
    /**
     * The arguments run over two lines only for length. The key is
     * "document.import.table.column.gap.percent", the floor is 50, the fallback is 150, and there
     * is no ceiling, so accepts(400) is true.
     */
    DOCUMENT_IMPORT_TABLE_COLUMN_GAP_PERCENT(
        "document.import.table.column.gap.percent", 150, 50, null,
        TuningSection.MEDIA, TuningUnit.PERCENT,
        "How wide a gap between words in a PDF, against their type size, starts a column",
        "Only for a table with no ruling lines; a narrower gap is a space between words.",
    ),
    /**
     * Accepts 1 through 100, with a fallback of 75. accepts(0) and accepts(101) are false.
     */
    DOCUMENT_IMPORT_TABLE_ROWS_FULL_PERCENT(
        "document.import.table.rows.full.percent", 75, 1, 100, TuningSection.MEDIA, TuningUnit.PERCENT,
        "How many rows of an unruled table in a PDF have a word in every column",
        "Fewer, and the lines come in as paragraphs.",
    ),
    /**
     * Fallback 30, floor 1, no ceiling.
     */
    DOCUMENT_IMPORT_TABLE_CELL_CHARACTERS(
        "document.import.table.cell.characters", 30, 1, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How long the cells of an unruled table in a PDF are on average, at most",
        "Longer, and the lines are read as columns of prose, not as a table.",
    ),
    /**
     * The floor is 1, below the fallback of 2, so a single item may be set as enough.
     */
    DOCUMENT_IMPORT_LIST_ITEMS_LEAST(
        "document.import.list.items.least", 2, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many items in a row a list read from a PDF has at least",
        "Fewer, and a line opening with a dash or a number stays in its paragraph.",
    ),
    /**
     * Fallback 15 seconds, floor 1. Its variable is ORKNUX_TUNING_GRAMMAR_SERVER_TIMEOUT_SECONDS.
     */
    GRAMMAR_SERVER_TIMEOUT_SECONDS(
        "grammar.server.timeout.seconds", 15, 1, null, TuningSection.MEDIA, TuningUnit.SECONDS,
        "How long a LanguageTool server has to check a paragraph",
        "Only where Admin Settings names a LanguageTool server; the checker built into the server has " +
            "no wait. Past it the editor says the server did not answer.",
    ),
    /**
     * Floor 100, fallback 2000. By the hint, the fallback of 2000 leaves 500 characters after the
     * caret.
     */
    DOCUMENT_COMPLETION_CONTEXT_CHARACTERS(
        "document.completion.context.characters", 2000, 100, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much of a document the inline suggestion reads",
        "The text before the caret is cut to this many characters, and the text after it to a quarter as many.",
    ),
    /**
     * Floor 1000, fallback 100000.
     */
    EDITOR_CHAT_FILE_CHARACTERS(
        "editor.chat.file.characters", 100000, 1000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much of the files on one editor chat message a model reads",
        "Counted across every file sent with one message in the document, wireframe or diagram chat; " +
            "the text past it is left out and the model is told so.",
    ),
    /**
     * Counted in MILLISECONDS. The fallback is 800 and the floor is 100, so accepts(99) is false.
     */
    GRAMMAR_PAUSE_MILLIS(
        "grammar.pause.millis", 800, 100, null, TuningSection.MEDIA, TuningUnit.MILLISECONDS,
        "How long the typing pauses before grammar is checked",
        "Only the paragraphs changed since the last check are sent.",
    ),
    /**
     * Floor 1000, fallback 20000.
     */
    GRAMMAR_TEXT_MOST(
        "grammar.text.most", 20000, 1000, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much text one grammar check takes",
        "A longer paragraph is not checked; the editor sends paragraphs one request each.",
    ),
    /**
     * Fallback 20, floor 1, no ceiling.
     */
    DOCUMENT_SEARCH_RESULTS(
        "document.search.results", 20, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many documents a search answers",
        "Quick actions and orknux_search_documents list at most this many, names that match first.",
    ),
    /**
     * Floor 100, fallback 8000.
     */
    DOCUMENT_SELECTION_CHARACTERS(
        "document.selection.characters", 8000, 100, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much selected text Translate sends a model",
        "A longer selection is refused and says how long it was.",
    ),
    /**
     * The floor is 0, so zero passes accepts. The fallback is 600.
     */
    DOCUMENT_SELECTION_CONTEXT_CHARACTERS(
        "document.selection.context.characters", 600, 0, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much text around a selection Translate sends",
        "The text before the selection and the text after it are each cut to this, so a word is " +
            "translated as the document means it.",
    ),
    /**
     * The floor is 40, so accepts(39) is false. The fallback is 160.
     */
    DOCUMENT_SNIPPET_CHARACTERS(
        "document.snippet.characters", 160, 40, null, TuningSection.MEDIA, TuningUnit.CHARACTERS,
        "How much of a document a search shows around a match",
        "Also how much of a document's start the Documents list shows under its name.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 50, the same as DIAGRAM_VERSIONS_KEPT
     * but tuned on its own.
     */
    DOCUMENT_VERSIONS_KEPT(
        "document.versions.kept", 50, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many versions of each document are kept",
        "The oldest go first as a save adds one; 0 keeps them all. The days component history is " +
            "kept for do not apply to documents.",
    ),
    /**
     * The fallback equals the floor of 1, so the default is already the least allowed. There is no
     * ceiling.
     */
    VIDEOS_AT_ONCE(
        "videos.at.once", 1, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many videos are made at once",
        "Videos asked for in Design wait their turn past this many. A local video server makes " +
            "one at a time however many it is sent.",
    ),
    /**
     * Fallback 5 seconds, floor 1.
     */
    VIDEO_POLL_SECONDS(
        "video.poll.seconds", 5, 1, null, TuningSection.MEDIA, TuningUnit.SECONDS,
        "How often a video being made is asked about",
        "Each ask is one request to the video's server; the page's progress moves this often.",
    ),
    /**
     * Counted in MINUTES. The fallback of 120 is two hours, and the floor is 1.
     */
    VIDEO_LONGEST_MINUTES(
        "video.longest.minutes", 120, 1, null, TuningSection.MEDIA, TuningUnit.MINUTES,
        "How long one video may take",
        "A video still not made after this is given up on, and said to have failed.",
    ),
    /**
     * Counted in MB. The fallback is 200 and the floor is 1.
     */
    VIDEO_MAX_MB(
        "video.max.mb", 200, 1, null, TuningSection.MEDIA, TuningUnit.MB,
        "The largest video kept",
        "A video larger than this is not collected from its server, and is said to have failed.",
    ),
    /**
     * Fallback 8, floor 1, no ceiling.
     */
    VIDEO_UPSCALE_BATCH_FRAMES(
        "video.upscale.batch.frames", 8, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "Most frames sent in one upscale call",
        "A video's frames go to the upscale model's server this many at a time. More is fewer calls " +
            "and a larger request each; the progress moves once a batch.",
    ),
    /**
     * The floor is 64 PIXELS and the fallback is 3840, with no ceiling.
     */
    VIDEO_UPSCALE_MAX_PIXELS(
        "video.upscale.max.pixels", 3840, 64, null, TuningSection.MEDIA, TuningUnit.PIXELS,
        "The longest side of an upscaled video",
        "An upscale that would make a video longer than this on either side is refused before " +
            "it starts.",
    ),
    /**
     * Accepts 1 through 50, with a fallback of 15. accepts(60) is false. The unit is given as
     * ITEMS.
     */
    VIDEO_EXPORT_GIF_FPS(
        "video.export.gif.fps", 15, 1, 50, TuningSection.MEDIA, TuningUnit.ITEMS,
        "Most frames a second in a GIF export",
        "A video at a faster rate is exported as a GIF at this one; a slower one keeps its own.",
    ),
    /**
     * The floor is 16 PIXELS and the fallback is 480, with no ceiling.
     */
    VIDEO_EXPORT_GIF_WIDTH(
        "video.export.gif.width", 480, 16, null, TuningSection.MEDIA, TuningUnit.PIXELS,
        "The widest a GIF export is",
        "A wider video is made this wide as a GIF, at the same shape; a narrower one keeps " +
            "its own size.",
    ),

    /**
     * Counted in MB. The fallback is 200 and the floor is 1, the same as VIDEO_MAX_MB but under
     * its own key.
     */
    VIDEO_EXPORT_MAX_MB(
        "video.export.max.mb", 200, 1, null, TuningSection.MEDIA, TuningUnit.MB,
        "The largest video export",
        "An export that comes to more than this is stopped and refused.",
    ),
    /**
     * The floor is 5 seconds and the fallback is 300.
     */
    VIDEO_EXPORT_SECONDS(
        "video.export.seconds", 300, 5, null, TuningSection.MEDIA, TuningUnit.SECONDS,
        "How long one video export may take",
        "An export still converting after this is stopped and refused.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 8.
     */
    VIDEO_EXPORT_KEPT(
        "video.export.kept", 8, 0, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many video exports are kept to hand out again",
        "The newest exports are kept in the server's temporary directory, so the same video asked " +
            "for again in the same format is not converted twice. Zero keeps none.",
    ),
    /**
     * Fallback 12 PIXELS, floor 1, no ceiling.
     */
    IMAGE_BRUSH_PIXELS(
        "images.brush.pixels", 12, 1, null, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How wide the image editor's brush starts",
        "In the picture's own pixels, so zooming does not change it. Whoever paints can choose " +
            "another width.",
    ),
    /**
     * Accepts 1 through 100. The fallback of 100 is the top of the range, so it can only be
     * lowered.
     */
    IMAGE_BRUSH_OPACITY_PERCENT(
        "images.brush.opacity.percent", 100, 1, 100, TuningSection.MEDIA, TuningUnit.PERCENT,
        "How opaque the image editor's brush starts",
        "Every tip but the marker starts here. Whoever paints can choose another.",
    ),
    /**
     * Accepts 0 through 100, with a fallback of 50. It is the only brush percent here whose floor
     * is 0.
     */
    IMAGE_BRUSH_HARDNESS_PERCENT(
        "images.brush.hardness.percent", 50, 0, 100, TuningSection.MEDIA, TuningUnit.PERCENT,
        "How hard the soft brush's edge starts",
        "The soft tip and the eraser fade across what is left of their width; zero fades across half " +
            "of it. Whoever paints can choose another.",
    ),
    /**
     * Accepts 1 through 100, with a fallback of 50.
     */
    IMAGE_MARKER_OPACITY_PERCENT(
        "images.marker.opacity.percent", 50, 1, 100, TuningSection.MEDIA, TuningUnit.PERCENT,
        "How opaque the image editor's marker starts",
        "A marker's strokes are see-through, and darken what they cross. Whoever paints can choose " +
            "another.",
    ),
    /**
     * Accepts 1 through 254 PIXELS, with a fallback of 12. accepts(255) is false.
     */
    IMAGE_BLUR_PIXELS(
        "images.blur.pixels", 12, 1, 254, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How strongly the image editor's blur starts",
        "The blur's radius in the picture's own pixels. Whoever blurs can choose another, up to " +
            "the most this may be set to.",
    ),
    /**
     * The fallback of 0 is also the floor, so the default is the least allowed, and there is no
     * ceiling.
     */
    IMAGE_BLUR_FALLOFF_PIXELS(
        "images.blur.falloff.pixels", 0, 0, null, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How far the image editor's blur fades at its edge",
        "Inside a rectangle or lasso, the blur weakens towards the edge across this many of the " +
            "picture's own pixels. Zero is a hard edge. Whoever blurs can choose another.",
    ),
    /**
     * The floor is 0, so zero passes accepts. The fallback is 8.
     */
    IMAGE_FEATHER_PIXELS(
        "images.feather.pixels", 8, 0, null, TuningSection.MEDIA, TuningUnit.PIXELS,
        "How far a Magic edit's edge is feathered",
        "The redrawn part blends into the picture across about this many of its own pixels either " +
            "side of the selection's edge. Zero is a hard edge. Whoever edits can choose another.",
    ),
    /**
     * Fallback 32, floor 1, no ceiling.
     */
    IMAGE_LAYERS_MOST(
        "images.layers.most", 32, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many layers a picture may keep",
        "Over the picture itself, in the image editor. Each is a picture the same size, kept " +
            "with every unsaved version, so more layers take more disk.",
    ),
    /**
     * Fallback 2 seconds, floor 1.
     */
    IMAGE_PROGRESS_POLL_SECONDS(
        "images.progress.poll.seconds", 2, 1, null, TuningSection.MEDIA, TuningUnit.SECONDS,
        "How often a picture being drawn is asked about",
        "Only a Stable Diffusion WebUI says how far it is. Each ask is one request to it, and the " +
            "image editor's time left moves this often.",
    ),
    /**
     * Fallback 10, floor 1. Nothing here ties it to IMAGE_ESTIMATE_LEAST.
     */
    IMAGE_ESTIMATE_JOBS(
        "images.estimate.jobs", 10, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many of a model's newest pictures a time left looks at",
        "Where a model's server says nothing of its progress, the time left is the middle of how " +
            "long these took, less the time taken so far.",
    ),
    /**
     * Fallback 3, floor 1. accepts does not check it against IMAGE_ESTIMATE_JOBS, so it may be set
     * above that number.
     */
    IMAGE_ESTIMATE_LEAST(
        "images.estimate.least", 3, 1, null, TuningSection.MEDIA, TuningUnit.ITEMS,
        "How many timed pictures a time left needs",
        "Fewer drawn by the same model in the same way, and the image editor says only how long it " +
            "has taken.",
    ),

    // --- Workflows and tasks -------------------------------------------------------------------

    ACTION_RETRY_SECONDS(
        "action.retry.seconds", 30, 1, null, TuningSection.WORKFLOWS, TuningUnit.SECONDS,
        "How often a waiting action asks again",
        "An action that waits for something - a reply, a condition - asks again this often when it " +
            "does not say for itself.",
    ),
    /**
     * The fallback of 3600 seconds is one hour, and the floor is 1.
     */
    ACTION_WAIT_SECONDS(
        "action.wait.seconds", 3600, 1, null, TuningSection.WORKFLOWS, TuningUnit.SECONDS,
        "How long a waiting action waits when it does not say",
        "Written onto a condition action when it is saved without a timeout of its own; an action " +
            "saved earlier keeps what it was given.",
    ),
    /**
     * Counted in MINUTES. The fallback is 10 and the floor is 1.
     */
    TRIGGER_REMEMBER_MINUTES(
        "trigger.remember.minutes", 10, 1, null, TuningSection.WORKFLOWS, TuningUnit.MINUTES,
        "How long a trigger remembers an event it ran on",
        "The same message arriving twice - a retry, a second listener - starts one run, not two, " +
            "within this time.",
    ),
    /**
     * The floor is 100, so accepts(99) is false. The fallback is 5000.
     */
    TRIGGER_REMEMBERED(
        "trigger.remembered", 5000, 100, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "How many events a trigger remembers",
        "The oldest is forgotten first once this many are held.",
    ),
    /**
     * Key, fallback and range come from ExecutionKnob.NODE_REPEATS_MOST. Only the WORKFLOWS
     * section, the TIMES unit and the wording are set here.
     */
    NODE_REPEATS_MOST(
        ExecutionKnob.NODE_REPEATS_MOST, TuningSection.WORKFLOWS, TuningUnit.TIMES,
        "The most times one node may repeat in a run",
        "A node set to repeat more often is saved at this many, and a run already holding a higher " +
            "number stops here.",
    ),
    /**
     * Also taken from an ExecutionKnob, so its bounds live with that knob. It is labelled in
     * SECONDS.
     */
    NODE_TIMEOUT_MOST_SECONDS(
        ExecutionKnob.NODE_TIMEOUT_MOST_SECONDS, TuningSection.WORKFLOWS, TuningUnit.SECONDS,
        "The longest timeout a node may be given",
        "A node given a longer one is saved at this, and a run already holding a longer one is held " +
            "to it.",
    ),
    /**
     * Fallback 60, floor 1, no ceiling.
     */
    SCHEDULES_PER_TICK(
        "schedules.per.tick", 60, 1, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "How many runs one schedule may start in one tick",
        "A schedule finer than the tick starts every occurrence that came due since the last one; " +
            "past this many in one round the rest are dropped and a warning is logged.",
    ),
    /**
     * Floor 1000, fallback 200000. Its property is orknux.tuning.research.document.characters.
     */
    RESEARCH_DOCUMENT_CHARACTERS(
        "research.document.characters", 200000, 1000, null, TuningSection.WORKFLOWS, TuningUnit.CHARACTERS,
        "How much of the chosen documents a research is handed",
        "Counted across every document included in one research; the text past it is left out and " +
            "the research is told so.",
    ),
    /**
     * Fallback 100, floor 1.
     */
    RESEARCH_SOURCES_MOST(
        "research.sources.most", 100, 1, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "The most sources one research may read",
        "Whatever a mode's workflow asks for; each source read is a model call, so this bounds what " +
            "one research costs.",
    ),

    /**
     * Floor 1000, fallback 20000.
     */
    RESEARCH_PAGE_CHARACTERS(
        "research.page.characters", 20000, 1000, null, TuningSection.WORKFLOWS, TuningUnit.CHARACTERS,
        "How much of one page a research reads",
        "One web page, or one page of a document; the rest is not read. The research's own " +
            "pages-per-source decides how many.",
    ),
    /**
     * Accepts 0 through 9, with a fallback of 2. accepts(10) is false.
     */
    RESEARCH_STEP_RETRIES(
        "research.step.retries", 2, 0, 9, TuningSection.WORKFLOWS, TuningUnit.TIMES,
        "How many times a research mode's step is tried again",
        "Written on every step of the research modes' workflows when they are made, as each " +
            "node's retry policy; a step that failed in a way that could come out differently is " +
            "tried again this many times. A workflow already made keeps what its nodes say.",
    ),
    /**
     * Accepts 0 through 3600 seconds, with a fallback of 10. A wait of zero is allowed.
     */
    RESEARCH_STEP_RETRY_SECONDS(
        "research.step.retry.seconds", 10, 0, 3600, TuningSection.WORKFLOWS, TuningUnit.SECONDS,
        "How long a research mode's step waits before trying again",
        "Written on the research modes' steps with the number of tries, as the wait before " +
            "each one.",
    ),
    /**
     * Fallback 6, floor 1.
     */
    RESEARCH_IMAGES_MOST(
        "research.images.most", 6, 1, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "The most images one research keeps",
        "Only for a research started with Include images; it stops looking once it has this many, " +
            "and each one is kept on the Artifacts page.",
    ),
    /**
     * Counted in MB. The fallback is 2 and the floor is 1. accepts does not compare it with
     * HTTP_DOWNLOAD_MB, so a value above that passes here.
     */
    RESEARCH_IMAGE_MB(
        "research.image.mb", 2, 1, null, TuningSection.WORKFLOWS, TuningUnit.MB,
        "The largest image a research keeps",
        "An image larger than this is skipped rather than kept or laid out in the report; never " +
            "more than the largest file a tool may download.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 2, counted in TIMES.
     */
    RESEARCH_RESUME_AFTER_RESTART(
        "research.resume.after.restart", 2, 0, null, TuningSection.WORKFLOWS, TuningUnit.TIMES,
        "How many times a research step a restart cut short is run again",
        "Plan, Gather, Deepen and Write change nothing outside the research, so one a server " +
            "restart cut short is run again when the server is back; 0 fails it, to be restarted " +
            "from its page. Save is never run again.",
    ),
    /**
     * The floor is 1, so accepts(0) is false; at least one round is the least setting. The
     * fallback is 1.
     */
    RESEARCH_REVIEW_ROUNDS(
        "research.review.rounds", 1, 1, null, TuningSection.WORKFLOWS, TuningUnit.TIMES,
        "How many rounds of review a research gets",
        "For a research started with Review: the reviewer reads the report and the writer " +
            "revises it where asked, at most this many times, before it is saved. A workspace " +
            "may set its own number.",
    ),

    /**
     * The key "research.followups" is spelled differently from the constant RESEARCH_FOLLOW_UPS.
     * Its variable is ORKNUX_TUNING_RESEARCH_FOLLOWUPS. The floor is 0.
     */
    RESEARCH_FOLLOW_UPS(
        "research.followups", 5, 0, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "How many follow-up questions a finished research suggests",
        "Each one starts a research of its own when clicked; 0 suggests none and asks the model " +
            "nothing. A workspace, and the start form, may say otherwise.",
    ),
    /**
     * Counted in TOKENS. The floor is 50 and the fallback is 400.
     */
    RESEARCH_FOLLOW_UPS_TOKENS(
        "research.followups.tokens", 400, 50, null, TuningSection.WORKFLOWS, TuningUnit.TOKENS,
        "How long a research's follow-up questions may be in all",
        "The most the model may write when it is asked for them, with its thinking off.",
    ),
    /**
     * Fallback 3, floor 1.
     */
    RESEARCH_ESTIMATE_RUNS(
        "research.estimate.runs", 3, 1, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "How many finished research a time left is measured from",
        "A running research says about how long it has left once the workspace has finished " +
            "this many in the same mode; fewer, and it says nothing.",
    ),
    /**
     * Fallback 20, floor 1. It is independent of RESEARCH_ESTIMATE_RUNS, so nothing here stops it
     * being set below that count.
     */
    RESEARCH_ESTIMATE_LOOKBACK(
        "research.estimate.lookback", 20, 1, null, TuningSection.WORKFLOWS, TuningUnit.ITEMS,
        "How many of the newest finished research a time left looks at",
        "The newest in the same mode; older ones ran on whatever the models and the " +
            "workflow were then.",
    ),
    /**
     * The floor is 0, so zero passes accepts. The fallback is 120 PIXELS.
     */
    RESEARCH_IMAGE_PIXELS(
        "research.image.pixels", 120, 0, null, TuningSection.WORKFLOWS, TuningUnit.PIXELS,
        "The shortest side an image a research keeps may have",
        "Icons, logos and spacers are smaller than a picture worth placing in a report; " +
            "0 keeps images of any size.",
    ),

    // --- Plugins, the marketplace and libraries ------------------------------------------------

    PLUGIN_HTTP_BODY_MB(
        "plugin.http.body.mb", 2, 1, null, TuningSection.PLUGINS, TuningUnit.MB,
        "The largest text answer a plugin's request may read",
        "What a plugin reads as text through orknux.http; a larger answer is refused.",
    ),
    /**
     * Counted in MB. The fallback is 5 and the floor is 1.
     */
    PLUGIN_DOWNLOAD_MB(
        "plugin.download.mb", 5, 1, null, TuningSection.PLUGINS, TuningUnit.MB,
        "The largest binary answer a plugin's request may read",
        "Counted on the bytes rather than the base64 the sandbox is handed, which is a third again " +
            "larger.",
    ),
    /**
     * Counted in MB. The fallback is 10 and the floor is 1.
     */
    PLUGIN_UPLOAD_MB(
        "plugin.upload.mb", 10, 1, null, TuningSection.PLUGINS, TuningUnit.MB,
        "The largest file a plugin may upload",
        "A file a plugin sends on from the session's store, as a picture to Slack.",
    ),
    /**
     * Its section is AGENTS even though it is listed among the plugin entries. Where it is shown
     * follows the section field, not its place in the list. The floor is 0.
     */
    TASK_MODEL_RETRIES(
        "task.model.retries", 6, 0, null, TuningSection.AGENTS, TuningUnit.TIMES,
        "How many times a task tries its model again after it could not be reached",
        "A rate limit or an outage parks the task and tries again, waiting longer each time; " +
            "0 ends the task at the first.",
    ),
    /**
     * The floor is 10 seconds and the fallback is 300. Also in the AGENTS section.
     */
    TASK_MODEL_RETRY_LONGEST_SECONDS(
        "task.model.retry.longest.seconds", 300, 10, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "The longest a task waits before trying its model again",
        "The wait starts at half a minute and doubles each time, up to this.",
    ),

    /**
     * The floor is 20 seconds, so accepts(19) is false. The fallback is 60.
     */
    CHAT_RESUME_AFTER_SECONDS(
        "chat.resume.after.seconds", 60, 20, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long a chat answer may go unheard from before it is answered again",
        "The server answering a chat or the quick chat says every few seconds that it is still at " +
            "it. One cut off by a restart or a crash goes quiet, and is picked up again once it has " +
            "been quiet this long; a server that stops on purpose hands its answers over at once.",
    ),
    /**
     * The floor is 0, so zero passes accepts. The fallback is 3.
     */
    CHAT_RESUMES(
        "chat.resumes", 3, 0, null, TuningSection.AGENTS, TuningUnit.TIMES,
        "How many times a cut-off chat answer is picked up again",
        "An answer that keeps being cut off may be what is taking the server down; past this it is " +
            "given up on. 0 never picks one up.",
    ),

    /**
     * Floor 5 seconds, fallback 60.
     */
    DEVICE_CALL_SECONDS(
        "device.call.seconds", 60, 5, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long an agent waits for the person's browser or computer to answer one tool",
        "Their own Chrome or Windows desktop, reached through an Orknux client they run. A call it " +
            "has not answered by then is told to the agent as unanswered; what it shows may still " +
            "have changed.",
    ),
    /**
     * The floor is 30 seconds and the fallback of 900 is fifteen minutes.
     */
    SHELL_COMMAND_SECONDS(
        "shell.command.seconds", 900, 30, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long an agent waits for a command it ran in Orknux Shell",
        "The command running on the person's computer and, where their rules ask for it, the " +
            "person approving it first. Past this the agent is told it was not answered; the " +
            "command may still be running.",
    ),
    /**
     * Floor 1000, fallback 20000.
     */
    DEVICE_SNAPSHOT_CHARACTERS(
        "device.snapshot.characters", 20000, 1000, null, TuningSection.AGENTS, TuningUnit.CHARACTERS,
        "How much of a page or a window a snapshot hands a model",
        "browser_snapshot and desktop_snapshot read what is shown as a list of its controls and " +
            "text; the rest is cut, and the agent is told to look for a part instead. A model " +
            "pays for every character.",
    ),
    /**
     * The floor is 10 seconds and the fallback is 45, with no ceiling. By the hint, a value at or
     * below the clients' 25-second wait would fall inside one ask.
     */
    DEVICE_CONNECTED_SECONDS(
        "device.connected.seconds", 45, 10, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long since it last asked for work a browser or computer still counts as connected",
        "A client asks again the moment an answer ends, and an ask waits up to 25 seconds, so one " +
            "silent for longer than this has been closed or lost its network.",
    ),

    /**
     * Floor 10 seconds, fallback 300. Its variable is ORKNUX_TUNING_CLAUDE_CODE_TURN_SECONDS.
     */
    CLAUDE_CODE_TURN_SECONDS(
        "claude.code.turn.seconds", 300, 10, null, TuningSection.AGENTS, TuningUnit.SECONDS,
        "How long a chat with My Claude Code waits for its reply",
        "Claude Code may work for longer; then the turn ends saying so, and the reply arrives in " +
            "the chat as a message of its own when it comes.",
    ),
    /**
     * Counted in MINUTES. The fallback is 5 and the floor is 1.
     */
    CLIENT_PAIRING_CODE_MINUTES(
        "client.pairing.code.minutes", 5, 1, null, TuningSection.AGENTS, TuningUnit.MINUTES,
        "How long a pairing code for an Orknux client stays valid",
        "The code a person types into the Chrome extension, Orknux for Windows or the Claude Code " +
            "plugin to connect it. It works once.",
    ),
    /**
     * Counted in DAYS. The fallback is 30 and the floor is 1.
     */
    CLIENT_CREDENTIAL_IDLE_DAYS(
        "client.credential.idle.days", 30, 1, null, TuningSection.AGENTS, TuningUnit.DAYS,
        "How long a directory account's connected client may go unused",
        "A client connected with a pairing code by somebody from the directory stops working once " +
            "unused this long, so a person the directory removed does not keep it. Accounts made " +
            "here are not affected.",
    ),

    /**
     * Section PLUGINS. The floor is 0, so zero is accepted, and the fallback is 90 seconds.
     */
    PLUGIN_RATE_LIMIT_WAIT_SECONDS(
        "plugin.rate.limit.wait.seconds", 90, 0, null, TuningSection.PLUGINS, TuningUnit.SECONDS,
        "The longest an agent's plugin tool waits out a service's rate limit",
        "When a service such as GitHub says when its limit lifts, the tool is run again then; a " +
            "longer wait is told to the agent instead. 0 never waits.",
    ),
    /**
     * The floor is 0, so zero is accepted. The fallback is 2.
     */
    PLUGIN_RATE_LIMIT_ATTEMPTS(
        "plugin.rate.limit.attempts", 2, 0, null, TuningSection.PLUGINS, TuningUnit.TIMES,
        "How many times a rate-limited plugin tool is run again",
        "Each after waiting for the limit to lift; 0 never runs one again.",
    ),
    /**
     * Counted in MB. The fallback is 4 and the floor is 1.
     */
    LIBRARY_MB(
        "library.mb", 4, 1, null, TuningSection.PLUGINS, TuningUnit.MB,
        "The largest script library a workspace may add",
        "A library is JavaScript every function in the workspace may import.",
    ),
    /**
     * Counted in MB. The fallback is 32 and the floor is 1.
     */
    NPM_ARCHIVE_MB(
        "npm.archive.mb", 32, 1, null, TuningSection.PLUGINS, TuningUnit.MB,
        "The largest npm package fetched for a library",
        "Counted for one package's archive, as the registry serves it.",
    ),
    /**
     * Fallback 60, floor 1, no ceiling.
     */
    NPM_PACKAGES_MOST(
        "npm.packages.most", 60, 1, null, TuningSection.PLUGINS, TuningUnit.ITEMS,
        "The most npm packages one library may pull in",
        "A package and everything it depends on, counted together.",
    ),
    /**
     * Its section is WORKFLOWS despite sitting among the plugin entries. The floor is 5 seconds
     * and the fallback is 30.
     */
    LIVE_LET_GO_SECONDS(
        "live.let.go.seconds", 30, 5, null, TuningSection.WORKFLOWS, TuningUnit.SECONDS,
        "How long a browser tab is out of sight before it lets go of its live connection",
        "An editor, a chat or a task open in a tab nobody is looking at closes its live stream " +
            "after this, and takes it up again when looked at. A browser keeps six connections to " +
            "a server over plain HTTP, so tabs holding streams in the background left the rest of " +
            "Orknux waiting. Shorter frees them sooner; longer keeps a quick look at another tab " +
            "from closing and reopening one. Its person shows as inactive to the others in an " +
            "editor from then.",
    ),
    /**
     * Counted in HOURS. The fallback is 8 and the floor is 1, also in WORKFLOWS.
     */
    LIVE_AWAY_HOURS(
        "live.away.hours", 8, 1, null, TuningSection.WORKFLOWS, TuningUnit.HOURS,
        "How long a person whose editor tab is in the background is still shown in it",
        "A tab out of sight lets go of its connection and its person is shown as inactive to the " +
            "others in the editor. Past this they are no longer listed, as a tab left open and " +
            "forgotten.",
    ),
    /**
     * Counted in HOURS. The fallback is 6 and the floor is 1.
     */
    MARKETPLACE_ICON_HOURS(
        "marketplace.icon.hours", 6, 1, null, TuningSection.PLUGINS, TuningUnit.HOURS,
        "How long a marketplace icon is kept before it is fetched again",
        "Icons are fetched once and kept, so the plugin list does not reach the marketplace on " +
            "every view.",
    ),

    // --- Temporary files -----------------------------------------------------------------------

    TEMPORARY_FILE_MB(
        "temporary.file.mb", 100, 1, null, TuningSection.FILES, TuningUnit.MB,
        "The largest temporary file",
        "An MCP client or an agent keeps a file for a few minutes under a key, to hand to a tool " +
            "such as jira_attach. A larger one is refused before it is kept. They are kept in the " +
            "database.",
    ),
    /**
     * Fallback 3, floor 1. It is checked apart from TEMPORARY_FILES_MOST, so it may be set above
     * it.
     */
    TEMPORARY_FILES_PER_SESSION(
        "temporary.files.per.session", 3, 1, null, TuningSection.FILES, TuningUnit.ITEMS,
        "How many temporary files one session holds at once",
        "An MCP client has a session of its own in each workspace, and an agent's conversation is " +
            "one. Past this, a new file is refused until one is forgotten or expires.",
    ),
    /**
     * Fallback 50, floor 1.
     */
    TEMPORARY_FILES_MOST(
        "temporary.files.most", 50, 1, null, TuningSection.FILES, TuningUnit.ITEMS,
        "How many temporary files the installation holds at once",
        "Counted across every workspace and session. Past this, a new file is refused until one " +
            "expires.",
    ),
    /**
     * The fallback of 300 seconds is five minutes, and the floor is 1.
     */
    TEMPORARY_FILE_SECONDS(
        "temporary.file.seconds", 300, 1, null, TuningSection.FILES, TuningUnit.SECONDS,
        "How long a temporary file is kept",
        "The longest anybody may keep one, and how long it is kept when they do not say. A caller " +
            "may ask for less, never for more.",
    ),

    /**
     * Counted in MINUTES. The fallback is 10 and the floor is 1.
     */
    MCP_CONNECTED_MINUTES(
        "mcp.connected.minutes", 10, 1, null, TuningSection.MCP, TuningUnit.MINUTES,
        "How long since its last request an MCP client still counts as connected",
        "MCP is a request at a time, so a client that has gone quiet has not said so. Past this " +
            "it is listed as idle rather than connected, on Admin -> MCP and on a workspace's " +
            "MCP page.",
    ),
    /**
     * Counted in DAYS. The fallback is 30 and the floor is 1.
     */
    MCP_HISTORY_DAYS(
        "mcp.history.days", 30, 1, null, TuningSection.MCP, TuningUnit.DAYS,
        "How long MCP clients' sessions and calls are kept",
        "Who reached a workspace over MCP, from where, and every call they made. Older than " +
            "this, it is let go of.",
    ),

    // --- The recycle bin -----------------------------------------------------------------------

    RECYCLE_BIN_RETENTION_DAYS(
        "recycle.bin.retention.days", 7, 1, null, TuningSection.FILES, TuningUnit.DAYS,
        "How long a deleted object is kept in the recycle bin",
        "A deleted agent, tool, function, skill, document or diagram waits in its workspace's " +
            "recycle bin, where it can be restored. Older than this, it is purged for good.",
    ),
    /**
     * The semicolon ends the entries, and it is required because the enum body goes on to declare
     * members. The two constructors below copy key, fallback, least and most straight from a knob,
     * so a third knob type would need a constructor of its own. accepts checks least and, only
     * when most is set, most too: RESEARCH_STEP_RETRIES accepts 9 but not 10 or -1. property and
     * variable are recomputed on each read. For "turn.window.chars.per.token" they give
     * orknux.tuning.turn.window.chars.per.token and ORKNUX_TUNING_TURN_WINDOW_CHARS_PER_TOKEN.
     */
    ;

    /** Takes the key, fallback and range from a connector's knob. */
    constructor(knob: ConnectionKnob, section: TuningSection, unit: TuningUnit, label: String, hint: String) :
        this(knob.key, knob.fallback, knob.least, knob.most, section, unit, label, hint)

    /** Takes the key, fallback and range from a workflow execution knob. */
    constructor(knob: ExecutionKnob, section: TuningSection, unit: TuningUnit, label: String, hint: String) :
        this(knob.key, knob.fallback, knob.least, knob.most, section, unit, label, hint)

    /** Whether [value] lies within the accepted range; no upper bound when [most] is null. */
    fun accepts(value: Int): Boolean =
        value >= least && (most == null || value <= most)

    /** The system property carrying it, `orknux.tuning.<key>`. */
    val property: String get() = "orknux.tuning.$key"

    /** The environment variable carrying it, `ORKNUX_TUNING_` plus the key in upper case. */
    val variable: String get() = "ORKNUX_TUNING_" + key.uppercase().replace('.', '_')

    /**
     * byKey scans entries in declared order and returns the first whose key is exactly equal,
     * matching case. "model.speed.calls" finds MODEL_SPEED_CALLS, but the constant's name or its
     * variable form, ORKNUX_TUNING_MODEL_SPEED_CALLS, gives null. Since it returns the first
     * match, an entry whose key repeated an earlier one could never be found through it.
     */
    companion object {
        /** The tunable with this key, or null if there is none. */
        fun byKey(key: String): Tunable? = entries.firstOrNull { it.key == key }
    }
}
