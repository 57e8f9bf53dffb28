/*
 * Signals that an uploaded plugin file has no content.
 */
package io.telrarel.orknux.server.plugin

class PluginEmptyException : RuntimeException("That file is empty")
