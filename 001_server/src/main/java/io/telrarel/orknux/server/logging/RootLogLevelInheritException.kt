/*
 * Thrown when the root logger is asked to inherit a level, since it has no parent to take one
 * from.
 */
package io.telrarel.orknux.server.logging

class RootLogLevelInheritException :
    RuntimeException(
        "The root logger has nothing to inherit from. Choose a level, " +
            "or clear it to go back to the configuration's.",
    )
