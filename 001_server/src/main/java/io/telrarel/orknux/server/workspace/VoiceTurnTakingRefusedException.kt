package io.telrarel.orknux.server.workspace

/** A voice turn-taking value outside its range; the message is [VoiceTurnTaking.refusalFor]'s, naming what is accepted. */
class VoiceTurnTakingRefusedException(message: String) : RuntimeException(message)
