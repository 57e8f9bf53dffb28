package io.telrarel.orknux.server.command

/** The administrator has not turned command runs on in Admin > Settings. */
class CommandRunsOffException :
    RuntimeException("Running commands from the chat is switched off in Admin > Settings.")
