// PLACEHOLDER until the issue on functions and the script runner merges (not yet filed)
package io.telrarel.orknux.server.action

/** A library a script imports, as read; its members come with the functions issue. */
class ScriptLibraryImportView
