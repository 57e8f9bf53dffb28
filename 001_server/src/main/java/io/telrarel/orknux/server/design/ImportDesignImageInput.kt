/*
 * Design image import input; every field but workspaceId defaults to null.
 */
package io.telrarel.orknux.server.design

data class ImportDesignImageInput(
    val workspaceId: String,
    val image: String? = null,
    val archive: String? = null,
    val name: String? = null,
    val prompt: String? = null,
    val catalogId: String? = null,
)
