package io.telrarel.orknux.server.box

import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body of an embedded box call: it runs [block] in the scope and hands back
 * its result.
 */
internal suspend fun <T> CoroutineScope.callBlock(block: suspend () -> T): T =
    block()
