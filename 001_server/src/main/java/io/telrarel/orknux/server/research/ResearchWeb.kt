package io.telrarel.orknux.server.research

/**
 * The web, as research sees it: find pages for a query, and read one.
 */
interface ResearchWeb {
    /** Whether the workspace can search at all. */
    fun searchReady(workspaceId: Long): Boolean

    /**
     * Failure comes back as a failed Result, not a thrown exception.
     */
    fun search(workspaceId: Long, query: String, limit: Int): Result<List<SearchHit>>
    fun read(workspaceId: Long, url: String): PageRead

    /**
     * By default no images are found, successfully, so callers need not treat it as an error.
     */
    fun searchImages(workspaceId: Long, query: String, limit: Int): Result<List<ImageHit>> =
        Result.success(emptyList())

    /**
     * By default every image is reported unfetched with a fixed reason.
     */
    fun image(workspaceId: Long, url: String): ImageFetched =
        ImageFetched.Unfetched("pictures are not fetched here")
}
