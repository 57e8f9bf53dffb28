package io.telrarel.orknux.server.chat

/** Nothing on the chat to work towards the goal with. */
class ChatGoalNoAgentException :
    ChatGoalRefusedException("A goal needs an agent to work on it. Choose one for this chat first.")
