package io.telrarel.orknux.server.command

/** A command run that does not exist any more, or not for this caller. */
class CommandRunNotFoundException :
    RuntimeException("That command run is not here any more.")
