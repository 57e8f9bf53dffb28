package io.telrarel.orknux.orkbox

/**
 * A refusal of the box, as its HTTP API answers it: a status, a code callers tell refusals apart
 * by, a title and what went wrong in this case.
 */
class ApiException(
    val status: Int,
    val code: String,
    val title: String,
    val detail: String? = null,
) : RuntimeException(detail ?: title) {
    /**
     * Shorthands for common refusals; other statuses, such as 412, go through the constructor.
     */
    companion object {
        fun badRequest(code: String, detail: String) = ApiException(400, code, "Bad request", detail)
        fun notFound(code: String, detail: String) = ApiException(404, code, "Not found", detail)
        fun conflict(code: String, detail: String) = ApiException(409, code, "Conflict", detail)
    }
}
