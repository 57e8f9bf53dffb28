/*
 * Copies a RuntimeInfo into a flat data class, moving cpus and memoryMb out of the optional
 * default and max resource objects into their own nullable fields, while every other field is
 * carried over unchanged.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.RuntimeInfo

/**
 * Flattened projection of a [RuntimeInfo], with resource limits split into separate fields.
 */
data class BoxRuntimeView(
    val name: String,
    val available: Boolean,
    val unavailableReason: String?,
    val os: String,
    val workdir: String?,
    val shell: List<String>,
    val defaultImage: String?,
    val images: List<String>?,
    val networkModes: List<String>,
    val caches: List<String>,
    val defaultCpus: Double?,
    val defaultMemoryMb: Int?,
    val maxCpus: Double?,
    val maxMemoryMb: Int?,
    val diskLimitEnforced: Boolean?
) {
    companion object {
        /**
         * Each resource field is read through a safe call, so a missing resource object leaves
         * both of its fields null. For example, when defaultResources is null, defaultCpus and
         * defaultMemoryMb are null, but maxCpus and maxMemoryMb still come from maxResources.
         * Memory values are converted with toInt().
         */
        fun of(runtime: RuntimeInfo): BoxRuntimeView = BoxRuntimeView(
            name = runtime.name,
            available = runtime.available,
            unavailableReason = runtime.unavailableReason,
            os = runtime.os,
            workdir = runtime.workdir,
            shell = runtime.shell,
            defaultImage = runtime.defaultImage,
            images = runtime.images,
            networkModes = runtime.networkModes,
            caches = runtime.caches,
            defaultCpus = runtime.defaultResources?.cpus,
            defaultMemoryMb = runtime.defaultResources?.memoryMb?.toInt(),
            maxCpus = runtime.maxResources?.cpus,
            maxMemoryMb = runtime.maxResources?.memoryMb?.toInt(),
            diskLimitEnforced = runtime.diskLimitEnforced,
        )
    }
}
