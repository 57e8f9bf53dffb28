package io.telrarel.orknux.server.plugin

/**
 * What was downloaded is not what the marketplace said it was.
 */
class PluginDigestMismatchException(key: String, expected: String, held: String) :
    RuntimeException(
        "$key did not arrive as the marketplace published it, so it was not installed: it says sha256" +
            " $expected and what came back is $held. A cache between here and the marketplace may still hold" +
            " the previous release; try again in a few minutes.",
    )
