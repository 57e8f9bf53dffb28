package io.telrarel.orknux.server.diagram

/** Thrown when a diagram's name is missing or longer than 200 characters. */
class DiagramNameInvalidException :
    RuntimeException("A diagram needs a name, 200 characters at most")
