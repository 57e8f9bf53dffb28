/*
 * Four string lists, for providers, providers needing a key, models and skipped entries; as a data
 * class it compares by value and gets a generated copy.
 */
package io.telrarel.orknux.server.transfer

data class ModelImportView(
    val providers: List<String>,
    val needsKey: List<String>,
    val models: List<String>,
    val skipped: List<String>,
)
