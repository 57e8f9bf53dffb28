package io.telrarel.orknux.server.tuning

/** The groups the settings page reads in: one heading apiece, in this order. */
enum class TuningSection(val title: String) {
    /**
     * The declaration order is the order headings appear; reordering entries moves sections on the
     * page.
     */
    MODELS("Model calls"),
    AGENTS("Agents"),
    CODE("Functions and HTTP"),
    COMMANDS("Commands from the chat"),
    MEDIA("Pictures and speech"),
    WORKFLOWS("Workflows and triggers"),
    PLUGINS("Plugins and libraries"),
    FILES("Temporary files"),
    MCP("MCP clients"),
}
