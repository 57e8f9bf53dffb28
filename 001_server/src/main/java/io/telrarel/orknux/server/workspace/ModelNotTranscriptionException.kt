/*
 * Runtime error saying the named model cannot turn speech into text, and what to add.
 */
package io.telrarel.orknux.server.workspace

class ModelNotTranscriptionException(name: String) :
  RuntimeException(
    "$name is not a transcription model. A microphone needs one that turns speech into text; add one under Models with the transcription kind."
  )
