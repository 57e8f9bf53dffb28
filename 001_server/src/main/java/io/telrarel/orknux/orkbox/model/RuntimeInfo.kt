package io.telrarel.orknux.orkbox.model

import kotlinx.serialization.Serializable

/** One runtime of a box, and whether it can be used here. */
@Serializable
data class RuntimeInfo(
    val name: String,
    val available: Boolean,
    val unavailableReason: String? = null,
    val os: String,
    val workdir: String? = null,
    val shell: List<String> = emptyList(),
    val defaultImage: String? = null,
    val images: List<String>? = null,
    val networkModes: List<String> = emptyList(),
    val caches: List<String> = emptyList(),
    val defaultResources: Resources? = null,
    val maxResources: Resources? = null,
    val diskLimitEnforced: Boolean? = null,
)
