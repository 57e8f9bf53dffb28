package io.telrarel.orknux.server.sharing

/** The component named in a share does not exist in the sharing workspace. */
class SharedComponentNotFoundException(val id: Long) :
    RuntimeException("There is nothing with id $id to share here")
