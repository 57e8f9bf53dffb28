package io.telrarel.orknux.server.command

/** A runnable block had no command in it. */
class CommandEmptyException :
    RuntimeException("There is no command to run.")
