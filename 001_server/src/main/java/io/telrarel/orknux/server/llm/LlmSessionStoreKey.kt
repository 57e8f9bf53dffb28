/*
 * Serializable composite id pairing session id and entry name for store rows.
 */
package io.telrarel.orknux.server.llm

import java.io.Serializable

data class LlmSessionStoreKey(
    val sessionId: Long = 0,
    val name: String = "",
) : Serializable
