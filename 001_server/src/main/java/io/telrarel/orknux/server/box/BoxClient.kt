/*
 * Declares the calls the server makes against one box, grouped into server info, sessions,
 * processes, files and forwarded ports. Apart from info, the session listing and session creation,
 * every call names a session by its id first. Process calls also name an execution id, and forward
 * calls name a port number. Results come back as model objects or as BoxOutput, BoxFile and
 * BoxLogPage, and a few calls return nothing.
 */
package io.telrarel.orknux.server.box

import io.telrarel.orknux.orkbox.model.CreateSessionRequest
import io.telrarel.orknux.orkbox.model.DirectoryListing
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.EditResult
import io.telrarel.orknux.orkbox.model.ExecuteRequest
import io.telrarel.orknux.orkbox.model.ExecutionDto
import io.telrarel.orknux.orkbox.model.FileEntry
import io.telrarel.orknux.orkbox.model.Info
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.PublishedPort
import io.telrarel.orknux.orkbox.model.SearchRequest
import io.telrarel.orknux.orkbox.model.SearchResult
import io.telrarel.orknux.orkbox.model.SessionDto
import io.telrarel.orknux.orkbox.model.UpdateSessionRequest
import io.telrarel.orknux.orkbox.model.WriteResult

/**
 * What a box can be asked for: sessions, processes, files and forwarded ports.
 */
interface BoxClient {

    // region server

    fun info(): Info

    // endregion

    // region sessions

    fun sessions(status: String?): List<SessionDto>

    fun create(request: CreateSessionRequest): SessionDto

    fun session(id: String): SessionDto

    fun update(id: String, request: UpdateSessionRequest): SessionDto

    fun stop(id: String): SessionDto

    // endregion

    // region processes

    fun execute(id: String, request: ExecuteRequest): ExecutionDto

    /**
     * waitSeconds may be null, but maxOutputBytes must always be passed.
     */
    fun execution(
        id: String,
        executionId: String,
        waitSeconds: Long?,
        maxOutputBytes: Int,
    ): ExecutionDto

    /**
     * The stream is named as a string, and offset and limit pick a span of it, so output need not
     * be fetched whole.
     */
    fun output(id: String, executionId: String, stream: String, offset: Long, limit: Int): BoxOutput

    fun stdin(id: String, executionId: String, input: String, close: Boolean)

    fun signal(id: String, executionId: String, signal: String): ExecutionDto

    // endregion

    // region files

    fun files(
        id: String,
        path: String?,
        depth: Int?,
        glob: String?,
        includeHidden: Boolean,
        limit: Int,
    ): DirectoryListing

    /**
     * Both line bounds are optional, and the returned BoxFile's line count and etag may be null.
     */
    fun read(id: String, path: String, startLine: Int?, endLine: Int?): BoxFile

    /**
     * Content goes as raw bytes with an optional mode, whereas edit sends a whole EditRequest.
     */
    fun write(id: String, path: String, content: ByteArray, mode: String?): WriteResult

    fun edit(id: String, request: EditRequest): EditResult

    fun stat(id: String, path: String): FileEntry

    fun delete(id: String, path: String, recursive: Boolean)

    fun move(id: String, request: MoveRequest)

    fun search(id: String, request: SearchRequest): SearchResult

    fun logs(id: String, since: Long, limit: Int, types: Set<String>?): BoxLogPage

    /**
     * Returns the archive as one ByteArray, and importArchive takes one back the same way; both
     * take an optional path.
     */
    fun exportArchive(id: String, path: String?, most: Long): ByteArray

    fun importArchive(id: String, path: String?, archive: ByteArray)

    // endregion

    // region forwards

    fun forward(id: String, port: Int): PublishedPort

    fun unforward(id: String, port: Int)

    // endregion
}
