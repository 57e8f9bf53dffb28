/*
 * An unchecked exception for renaming a component the file does not carry.
 */
package io.telrarel.orknux.server.transfer

class ImportRenameUnknownException(
    kind: ComponentKind,
    name: String,
) : RuntimeException(
    "This file carries no ${kind.label} called $name, so there is none to rename. Nothing was imported.",
)
