/*
 * Unchecked exception whose only content is the message passed to RuntimeException.
 */
package io.telrarel.orknux.server.plugin

class PluginZipInvalidException(what: String) : RuntimeException(what)
