/*
 * Reports a missing plugin, naming its numeric id in the message.
 */
package io.telrarel.orknux.server.plugin

class PluginNotFoundException(id: Long) : RuntimeException("There is no plugin $id")
