package io.telrarel.orknux.server.task

/** A task's picture, fetched from [url]. */
data class TaskPictureView(val id: Long, val filename: String, val contentType: String, val sizeBytes: Long, val prompt: String?, val url: String)
