package io.telrarel.orknux.server.command

/**
 * What a chat needs in order to offer command runs: the languages this server
 * runs and whether elevation can be chosen here. Empty languages mean command
 * runs are not offered.
 */
data class CommandRunOfferView(
    val languages: List<String>,
    val elevation: Boolean,
)
