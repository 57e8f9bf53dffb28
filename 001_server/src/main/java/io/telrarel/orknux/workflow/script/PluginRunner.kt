package io.telrarel.orknux.workflow.script

import io.telrarel.orknux.server.embedded.EmbeddedCapability
import org.springframework.beans.factory.ObjectProvider
import org.springframework.stereotype.Component
import tools.jackson.databind.ObjectMapper

/**
 * Runs a plugin's code through the [ScriptRunner]. A plugin is a JavaScript module whose default
 * export (a class, made once a call, or an object) declares what it offers; a function it offers
 * is found among its `functions()` by name, else as a method of that name. The plugin reads its
 * settings and workspace as `orknux.context`; it reaches the web only when granted `http`, and
 * the built-in capabilities it was granted through `orknux.tools.call`.
 */
@Component
class PluginRunner(
    private val scripts: ScriptRunner,
    private val capabilities: ObjectProvider<EmbeddedCapability>,
    private val mapper: ObjectMapper,
) {
    /**
     * Calls [function] of the plugin in [source] with [args] (each JSON). [source2] says what the
     * call is for (a tool, a check, ...), as the plugin reads it in `orknux.context.source`.
     */
    fun call(
        source: String,
        function: String,
        args: List<String>,
        settings: Map<String, String>,
        permissions: List<String>,
        capabilities: List<String>,
        workspaceId: Long?,
        source2: String,
        libraries: List<PluginLibraryFile>,
        timeoutMs: Long,
        session: Long? = null,
    ): ScriptResult = run(source, CALL, listOf(mapper.writeValueAsString(function)) + args, settings, permissions, capabilities, workspaceId, source2, libraries, timeoutMs, session)

    /** What the plugin declares, as JSON: its manifest and its functions, tools, connection types, objects, ... without their code. */
    fun declarations(source: String, libraries: List<PluginLibraryFile>, timeoutMs: Long): ScriptResult =
        run(source, DECLARE, emptyList(), emptyMap(), emptyList(), emptyList(), null, "declarations", libraries, timeoutMs, null)

    /**
     * The harness is the code that runs, not the plugin. The plugin's source becomes a module
     * named __orknuxPlugin, which the harness reads as a global. Libraries bind by their file name
     * without folders or extension, so "lib/date.utils.js" binds as "date". For Python, the source
     * is put in front of the Python harness as one file; the modules are read only on the
     * JavaScript path. The session store opens only when the "store" permission and a session are
     * both given. A capability is reached by a tool name made of its key and an underscore. When
     * two granted keys match, the first in the provider's order wins. A missing workspace reaches
     * the capability as 0.
     */
    private fun run(
        source: String, entry: String, args: List<String>, settings: Map<String, String>, permissions: List<String>,
        granted: List<String>, workspaceId: Long?, purpose: String, libraries: List<PluginLibraryFile>, timeoutMs: Long, session: Long?,
    ): ScriptResult = scripts.call(
        code = if (python(source)) source + "\n" + PYTHON_HARNESS else HARNESS,
        entry = entry,
        scripts = libraries.map { ScriptModule(it.path.substringAfterLast('/').substringBefore('.'), it.source) } + ScriptModule(PLUGIN, source),
        workspaceId = workspaceId,
        timeoutMillis = timeoutMs,
        storeOwner = session?.takeIf { STORE in permissions },
        language = if (python(source)) ScriptLanguage.PYTHON else ScriptLanguage.JAVASCRIPT,
        toolDoor = { name, arguments ->
            capabilities.orderedStream().toList().firstOrNull { it.key in granted && name.startsWith(it.key + "_") }
                ?.let { it.run(name.removePrefix(it.key + "_"), arguments, workspaceId ?: 0, session) }
                ?: mapper.writeValueAsString(mapOf("error" to "This plugin was granted no capability offering $name."))
        },
        webToo = HTTP in permissions,
        arguments = args,
        context = mapper.writeValueAsString(mapOf("workspaceId" to workspaceId, "settings" to settings, "source" to purpose)),
    )

    /** A Python plugin says so on its first line (`# orknux plugin: python`), as its file's name no longer does. */
    private fun python(source: String): Boolean = source.lineSequence().firstOrNull()?.trim() == PYTHON_MARK

    companion object {
        /**
         * Only an exact first line marks Python, with surrounding spaces trimmed. Any other first
         * line, or an empty source, runs as JavaScript.
         */
        const val PYTHON_MARK = "# orknux plugin: python"
        /**
         * Without this permission, the script's own http calls answer an error object.
         * ScriptRunner refuses web requests whenever a tool door is passed, and run always passes
         * one.
         */
        const val HTTP = "http"
        /**
         * Opens the session store and scratchpads, but only when a session is also given.
         */
        const val STORE = "store"
        /**
         * Libraries are bound before the plugin, so a library whose file is named this is replaced
         * by the plugin.
         */
        private const val PLUGIN = "__orknuxPlugin"
        /**
         * A call's first argument is the function's name written as JSON, so it arrives as a
         * string. The lookup order is: a declared function's run, then a connection type's check,
         * then a method of that name. When none of these exists, the call throws.
         */
        private const val CALL = "__orknuxCall"
        /**
         * Declarations strip run and check from every item. A connection type reports checks as
         * true when it has a check function or says checks: true.
         */
        private const val DECLARE = "__orknuxDeclare"

        /** Makes the plugin's default export into the one it serves, and calls or reads it. */
        private val HARNESS = """
            const made = () => typeof $PLUGIN === 'function' ? new $PLUGIN() : $PLUGIN;
            const list = (p, name) => typeof p[name] === 'function' ? (p[name]() ?? []) : (p[name] ?? []);
            const bare = (items) => items.map((item) => { const copy = { ...item }; delete copy.run; delete copy.check; return copy; });
            export function $CALL(name, ...args) {
              const p = made();
              const declared = list(p, 'functions').find((f) => f.name === name);
              if (declared && typeof declared.run === 'function') return declared.run(...args);
              const type = list(p, 'connectionTypes').find((t) => t.name === name);
              if (type && typeof type.check === 'function') return type.check(...args);
              if (typeof p[name] === 'function') return p[name](...args);
              throw new Error('the plugin offers no function ' + name);
            }
            export function $DECLARE() {
              const p = made();
              const manifest = typeof p.manifest === 'function' ? p.manifest() : (p.manifest ?? {});
              return {
                manifest,
                functions: bare(list(p, 'functions')),
                tools: bare(list(p, 'tools')),
                actions: bare(list(p, 'actions')),
                connectionTypes: list(p, 'connectionTypes').map((t) => ({ ...bare([t])[0], checks: typeof t.check === 'function' || t.checks === true })),
                skills: list(p, 'skills'),
                parameters: list(p, 'parameters'),
                permissions: list(p, 'permissions'),
                capabilities: list(p, 'capabilities'),
                types: bare(list(p, 'types')),
                objects: list(p, 'objects'),
              };
            }
        """.trimIndent()

        /** The same for a Python plugin, whose module-level functions (`manifest`, `functions`, `tools`, ...) declare it. */
        private val PYTHON_HARNESS = """
            def __orknux_list(name):
                found = globals().get(name)
                return list(found() if callable(found) else (found or []))
            def __orknux_bare(items):
                return [{k: v for k, v in item.items() if k not in ('run', 'check')} for item in items]
            def $CALL(name, *args):
                for item in __orknux_list('functions'):
                    if item.get('name') == name and callable(item.get('run')):
                        return item['run'](*args)
                for item in __orknux_list('connectionTypes'):
                    if item.get('name') == name and callable(item.get('check')):
                        return item['check'](*args)
                if callable(globals().get(name)):
                    return globals()[name](*args)
                raise Exception('the plugin offers no function ' + name)
            def $DECLARE():
                manifest = globals().get('manifest')
                types = [dict(t, checks=callable(t.get('check')) or t.get('checks') is True) for t in __orknux_list('connectionTypes')]
                return dict(manifest=manifest() if callable(manifest) else (manifest or {}), functions=__orknux_bare(__orknux_list('functions')),
                    tools=__orknux_bare(__orknux_list('tools')), actions=__orknux_bare(__orknux_list('actions')), connectionTypes=__orknux_bare(types),
                    skills=__orknux_list('skills'), parameters=__orknux_list('parameters'), permissions=__orknux_list('permissions'),
                    capabilities=__orknux_list('capabilities'), types=[{k: v for k, v in t.items() if not callable(v)} for t in __orknux_list('types')],
                    objects=__orknux_list('objects'))
        """.trimIndent()
    }
}
