package io.telrarel.orknux.server.agent

/**
 * How a temporary agent holds a given tool: always carried, offered to be found, or held only to
 * hand on to agents it makes.
 */
enum class TemporaryToolVisibility { ALWAYS, OFFER, DELEGATE }
