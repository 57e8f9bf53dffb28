package io.telrarel.orknux.server.box

/** Thrown when a change is asked of the local box. */
class LocalBoxNotEditableException :
    RuntimeException("The local box cannot be changed here. Its label is always local; its other settings are in Admin Settings.")
