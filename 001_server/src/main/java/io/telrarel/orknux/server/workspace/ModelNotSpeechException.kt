/*
 * Runtime error saying the named model cannot turn text into speech, and what to add.
 */
package io.telrarel.orknux.server.workspace

class ModelNotSpeechException(name: String) :
  RuntimeException(
    "$name is not a speech model. Reading an answer aloud needs one that turns text into speech; add one under Models with the speech kind."
  )
