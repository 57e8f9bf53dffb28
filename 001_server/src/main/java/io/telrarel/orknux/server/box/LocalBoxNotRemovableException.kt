package io.telrarel.orknux.server.box

/** Thrown when the local box is asked to be removed. */
class LocalBoxNotRemovableException :
    RuntimeException("The local box cannot be removed. Switch it off in Admin Settings instead.")
