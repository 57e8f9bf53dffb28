package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.agent.Chattiness

/**
 * The progress commands: one per [Chattiness], picking how much the agent reports while it works.
 *
 * They are derived from the enum rather than listed.
 */
object ProgressCommands {

    /**
     * Every key is this prefix plus the lowercased enum name, for example `progress-medium` for
     * MEDIUM.
     */
    const val PREFIX = "progress-"

    /** The command token together with the level it selects. */
    val ALL: Map<String, Chattiness> = Chattiness.entries.associateBy { "$PREFIX${it.name.lowercase()}" }

    /**
     * Case is ignored, so `Progress-LOW` matches `progress-low`; the keys are already lowercase.
     */
    fun isOne(word: String): Boolean = word.lowercase() in ALL

    /** The level a message asks for, taken from the **last** command in it so a later pick wins, or null when it names none. */
    fun levelIn(words: List<String>): Chattiness? = words.lastOrNull(::isOne)?.let { ALL[it.lowercase()] }

    /**
     * The words come from Commands.parse with this marker, then the last command among them
     * decides.
     */
    fun levelIn(text: String?, marker: String): Chattiness? = levelIn(Commands.parse(text, marker))

    /**
     * The instruction telling the agent how much to say while it works, for this turn only.
     */
    fun note(level: Chattiness): String {
        // The when has no else branch, so adding a Chattiness entry fails to compile until it gets
        // its own note here.
        val how = when (level) {
            // NONE forbids any text beside tool calls, leaving only the final answer.
            Chattiness.NONE ->
                "Whoever asked sees what you write, never what you think, and wants only your answer. " +
                    "Write no text at all beside your tool calls - not a plan, not a status, not a single word: " +
                    "call your tools in silence, and put everything you have to say in your one answer at the end."

            // LOW allows a single opening line, and only when the work spans more than a couple of
            // tool calls.
            Chattiness.LOW ->
                "Whoever asked sees what you write, never what you think, and every line you write beside a tool call is sent to them at once as a message of its own. " +
                    "For work that takes more than a couple of tool calls, write exactly one short line, beside your first call, saying what you are about to do. " +
                    "After that, write no text beside any call - not one more line, whatever you find - until your answer at the end."

            Chattiness.MEDIUM ->
                "Whoever asked sees what you write, never what you think, and every line you write beside a tool call is sent to them at once as a message of its own. " +
                    "For work that takes more than a couple of tool calls, write one short line beside your first call saying what you are about to do, then one short line beside every third call or so on what you found and what is next - the way a colleague keeps you posted, no more often. " +
                    "The full answer comes at the end."

            Chattiness.HIGH ->
                "Whoever asked sees what you write, never what you think, and every line you write beside a tool call is sent to them at once as a message of its own - they want to follow along. " +
                    "Beside every tool call, without exception, write one short line on what you are doing and why, and once a result is back, say in that next line what it showed. " +
                    "The full answer comes at the end."
        }
        // The shared opening limits the choice to this turn, so it does not carry over to later
        // turns.
        return "For this turn only, the person set how much you say while you work. $how"
    }
}
