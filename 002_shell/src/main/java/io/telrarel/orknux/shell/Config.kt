/*
 * Holds the shell's saved settings as an immutable value and converts them to and from a Jackson
 * JSON object. toJson writes each optional field only when it is set, and sorts the theme and keys
 * maps. fromJson reads the JSON leniently. Unknown choice strings, wrong-typed values and non-text
 * map entries fall back to defaults or are dropped rather than failing.
 */
package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

data class Config(
    // Server
    val server: String? = null,
    val workspaceId: String? = null,
    val workspace: String? = null,
    val agentId: String? = null,
    val agent: String? = null,
    // Mode and command rules
    val mode: String = "auto",
    val shell: String? = null,
    val commands: CommandRules = CommandRules(),
    val theme: Map<String, String> = emptyMap(),
    val token: String? = null,
    // Session cookies keyed by cookie name.
    val cookies: Map<String, String> = emptyMap(),
    val user: String? = null,
    // Non-secret display prefs.
    val thinking: String = "collapsed",           // collapsed | expanded | hidden
    val links: String = "auto",                   // auto | osc8 | plain
    // Non-secret shell prefs: whether to check for updates and what the last check found.
    val updates: Boolean = true,
    val updateCheckedAt: Long? = null,            // time of last update check
    val updateLatest: String? = null,             // newest version seen
    // Key bindings: action -> key chord.
    val keys: Map<String, String> = emptyMap(),
) {
    /**
     * Needs a server and at least one credential, either a token or one or more cookies. A token
     * with no server counts as signed out.
     */
    val signedIn get() = server != null && (token != null || cookies.isNotEmpty())

    fun toJson(): ObjectNode {
        val o = Json.obj()
        server?.let { o.put("server", it) }
        workspaceId?.let { o.put("workspaceId", it) }
        workspace?.let { o.put("workspace", it) }
        agentId?.let { o.put("agentId", it) }
        agent?.let { o.put("agent", it) }
        o.put("mode", mode)
        shell?.let { o.put("shell", it) }
        o.put("thinking", thinking)
        o.put("links", links)
        o.put("updates", updates)
        updateCheckedAt?.let { o.put("updateCheckedAt", it) }
        updateLatest?.let { o.put("updateLatest", it) }
        // All three arrays are written even when empty. That matters because fromJson replaces
        // DEFAULT_ASK only when "ask" is present, so a saved empty ask list reloads as empty
        // instead of reverting to the defaults.
        o.putObject("commands").let { c ->
            for ((k, v) in listOf("allow" to commands.allow, "ask" to commands.ask, "deny" to commands.deny)) {
                (c.putArray(k)).apply { v.forEach { add(it) } }
            }
        }
        // The theme object is always written, even when empty, and its keys are sorted so repeated
        // saves produce the same output.
        o.putObject("theme").let { t -> theme.toSortedMap().forEach { (k, v) -> t.put(k, v) } }
        // Keys are omitted when empty; fromJson yields an empty map whether the object is absent
        // or empty.
        if (keys.isNotEmpty()) o.putObject("keys").let { k -> keys.toSortedMap().forEach { (a, c) -> k.put(a, c) } }
        user?.let { o.put("user", it) }
        token?.let { o.put("token", it) }
        // Cookies are written in the map's own iteration order, not sorted.
        if (cookies.isNotEmpty()) o.putObject("cookies").let { c -> cookies.forEach { (k, v) -> c.put(k, v) } }
        return o
    }

    companion object {
        /**
         * These are the accepted values; fromJson replaces anything else with "collapsed" or
         * "auto", which are the first entries.
         */
        val THINKING = listOf("collapsed", "expanded", "hidden")
        val LINKS = listOf("auto", "osc8", "plain")

        /**
         * Each field is read independently, so one bad field does not stop the rest loading. For
         * example, "thinking": "full" becomes "collapsed", and "updates": "yes" (a string) becomes
         * true.
         */
        fun fromJson(root: JsonNode): Config {
            val cmds = root.get("commands")
            // A non-object theme gives an empty map, and non-text values are skipped, so
            // {"a":"red","b":1} becomes {a=red}. Keys and cookies below follow the same rule.
            val theme = root.get("theme")?.takeIf { it.isObject }
                ?.properties()?.mapNotNull { (k, v) ->
                    if (v.isTextual) k to v.textValue() else null
                }?.toMap() ?: emptyMap()
            val keys = root.get("keys")?.takeIf { it.isObject }
                ?.properties()?.mapNotNull { (a, c) ->
                    if (c.isTextual) a to c.textValue() else null
                }?.toMap() ?: emptyMap()
            val cookies = root.get("cookies")?.takeIf { it.isObject }
                ?.properties()?.mapNotNull { (k, v) ->
                    if (v.isTextual) k to v.textValue() else null
                }?.toMap() ?: emptyMap()
            // A missing "ask" key gives CommandRules.DEFAULT_ASK, while a missing "allow" or
            // "deny" gives an empty list. A numeric updateCheckedAt goes through asLong, so 1.9
            // becomes 1.
            return Config(
                server = root.str("server"),
                workspaceId = root.str("workspaceId"),
                workspace = root.str("workspace"),
                agentId = root.str("agentId"),
                agent = root.str("agent"),
                mode = root.str("mode")?.takeIf { it in Modes.ALL } ?: "auto",
                shell = root.str("shell"),
                commands = CommandRules(
                    allow = if (cmds?.has("allow") == true) cmds.strings("allow") else emptyList(),
                    ask = if (cmds?.has("ask") == true) cmds.strings("ask") else CommandRules.DEFAULT_ASK,
                    deny = if (cmds?.has("deny") == true) cmds.strings("deny") else emptyList(),
                ),
                theme = theme,
                token = root.str("token"),
                cookies = cookies,
                user = root.str("user"),
                thinking = root.str("thinking")?.takeIf { it in THINKING } ?: "collapsed",
                links = root.str("links")?.takeIf { it in LINKS } ?: "auto",
                updates = root.get("updates")?.takeIf { it.isBoolean }?.booleanValue() ?: true,
                updateCheckedAt = root.get("updateCheckedAt")?.takeIf { it.isNumber }?.asLong(),
                updateLatest = root.str("updateLatest"),
                keys = keys,
            )
        }
    }
}
