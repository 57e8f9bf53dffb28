/*
 * Pairs a session count with a list of per-session share views.
 */
package io.telrarel.orknux.server.usage

data class UsagePersonSessionsView(
    /** Session count. */
    val total: Int,
    val items: List<UsageSessionShareView>,
)
