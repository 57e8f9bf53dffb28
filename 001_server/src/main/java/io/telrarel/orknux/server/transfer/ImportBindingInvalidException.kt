/*
 * An unchecked exception whose message names the kind, the missing target id and the pointing
 * name.
 */
package io.telrarel.orknux.server.transfer

class ImportBindingInvalidException(
    kind: ExternalKind,
    name: String,
    targetId: Long,
) : RuntimeException(
    "This workspace has no ${kind.label} with id $targetId, so there is nothing for $name to point at. Nothing was imported.",
)
