package io.telrarel.orknux.server.command

/** There is no way on this host to ask for administrator rights. */
class CommandElevationUnavailableException :
    RuntimeException("This server's operating system offers no way to ask for administrator rights here.")
