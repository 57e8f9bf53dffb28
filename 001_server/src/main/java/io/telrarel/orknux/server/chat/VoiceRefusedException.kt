package io.telrarel.orknux.server.chat

/** A transcription or speech that can't be had: no model chosen for it, or its provider failed; [message] says which. */
class VoiceRefusedException(message: String) : RuntimeException(message)
