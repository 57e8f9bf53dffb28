package io.telrarel.orknux.server.graphql

/**
 * Implemented by refusal exceptions: [arguments] are the refused call's arguments,
 * reported by [refused] under `extensions.arguments`.
 */
interface Refusal {
   /**
    * Null-valued entries are dropped before reporting, so a null argument never appears.
    */
   val arguments: Map<String, Any?>
}
