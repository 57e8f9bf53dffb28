package io.telrarel.orknux.server.chat

/** No condition the reviewing model could settle the goal by. */
class ChatGoalConditionMissingException :
    ChatGoalRefusedException("Say when the goal counts as met, after until - that is what the reviewer judges.")
