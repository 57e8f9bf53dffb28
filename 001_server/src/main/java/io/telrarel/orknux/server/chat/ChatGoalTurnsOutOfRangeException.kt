/*
 * Refuses a turn count outside 1 to most, putting both numbers into the arguments.
 */
package io.telrarel.orknux.server.chat

class ChatGoalTurnsOutOfRangeException(most: Int, turns: Int) : ChatGoalRefusedException(
    "A goal may take between 1 and $most turns; $turns is not one of them.",
    mapOf("most" to most, "turns" to turns),
)
