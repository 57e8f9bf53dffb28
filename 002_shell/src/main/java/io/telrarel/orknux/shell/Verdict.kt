package io.telrarel.orknux.shell

/** What the command policy says of a command: run it, ask the person first, or refuse it. */
enum class Verdict { RUN, ASK, DENY }
