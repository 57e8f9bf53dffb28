/*
 * Runtime error saying the named model is not an image model, and how to add one.
 */
package io.telrarel.orknux.server.workspace

class ModelNotImageException(name: String) :
  RuntimeException(
    "$name is not an image model. Drawing a picture needs one that turns text into an image; add one under Models with the image kind."
  )
