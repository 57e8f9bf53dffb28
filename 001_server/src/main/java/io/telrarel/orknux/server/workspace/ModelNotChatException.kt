/*
 * Runtime error whose message says the named model is not a chat model, which quick chat needs.
 */
package io.telrarel.orknux.server.workspace

class ModelNotChatException(name: String) :
  RuntimeException(
    "$name is not a chat model. The quick chat asks questions and calls tools to answer them, which is something only a chat model does."
  )
