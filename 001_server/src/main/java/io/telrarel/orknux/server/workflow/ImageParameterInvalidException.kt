package io.telrarel.orknux.server.workflow

/** An IMAGE node parameter out of what its model takes. */
class ImageParameterInvalidException : RuntimeException("That picture setting is not one the model takes")
