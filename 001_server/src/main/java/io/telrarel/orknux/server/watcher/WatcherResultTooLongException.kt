package io.telrarel.orknux.server.watcher

/*
 * The result is too long for a regular expression to be held against.
 */
class WatcherResultTooLongException(
    val length: Int,
    val most: Int,
) : RuntimeException(
    "The result is $length characters, and a regular expression is held against at most $most. " +
        "Point tool_result_path at the part of the result that matters, or wait on it with a JSONPath.",
)
