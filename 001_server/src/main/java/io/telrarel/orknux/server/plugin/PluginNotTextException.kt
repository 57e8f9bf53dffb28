/*
 * Signals content that is not UTF-8 text; the message names no file.
 */
package io.telrarel.orknux.server.plugin

class PluginNotTextException : RuntimeException("That file is not UTF-8 text")
