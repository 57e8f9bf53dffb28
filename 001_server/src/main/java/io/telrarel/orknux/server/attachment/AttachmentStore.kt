package io.telrarel.orknux.server.attachment

import java.io.InputStream
import java.nio.file.Path

/**
 * Keeps attachment bytes. [put] returns the store-specific location that the other methods take.
 */
interface AttachmentStore {

    /**
     * Returns an opaque location; callers keep it and pass it back unchanged rather than building
     * paths themselves.
     */
    fun put(workspaceId: Long, filename: String, bytes: ByteArray): String

    /** The same as [put], fed from a stream that is read whole first. */
    fun putFrom(workspaceId: Long, filename: String, input: InputStream): String =
        put(workspaceId, filename, input.readAllBytes())

    fun open(location: String): InputStream

    /** Where the bytes are on disk, or null where the store has no such path. */
    fun pathOf(location: String): Path? = null

    /** Whether the bytes at [location] are actually there. */
    fun exists(location: String): Boolean

    /**
     * After removal, exists for the same location is expected to be false.
     */
    fun remove(location: String)

    /** Moves a stored file to the workspace [workspaceId] and returns its new location. */
    fun move(location: String, workspaceId: Long): String
}
