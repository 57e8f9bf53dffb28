package io.telrarel.orknux.server.obj

/** A name that is missing or breaks the identifier rules. */
class ObjectNameInvalidException(name: String? = null) : RuntimeException(
    if (name == null) "An object needs a name"
    else "$name cannot be used as a name: it has to start with a letter or underscore " +
            "and hold only letters, digits and underscores"
)
