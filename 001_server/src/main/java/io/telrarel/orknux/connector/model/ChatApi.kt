package io.telrarel.orknux.connector.model

/**
 * The protocol a provider's chat models are called through: OpenAI's chat completions (which
 * llama.cpp's server speaks too) or Anthropic's messages.
 */
enum class ChatApi {
    CHAT_COMPLETIONS,
    MESSAGES,
}
