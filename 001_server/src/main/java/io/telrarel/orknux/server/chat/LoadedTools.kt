package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ProviderType
import io.telrarel.orknux.connector.model.ToolLoading

/** How a tool the model has loaded is called for the rest of the conversation. */
enum class LoadedTools {
	/** Called through tool_run in the turn it is loaded, and by its own name from the next turn on. */
	JOIN,

	/** Called through tool_run for the rest of the conversation. */
	RUN,

	/** Called only through tool_run, never by its own name, as it never joins the list of tools. */
	RUN_ONLY;

	/** What the model is told about a tool once tool_load has loaded it. */
	fun held(example: String): String = when (this) {
		// The wording for each mode has to match what the backend does with a loaded tool, since a
		// call by a name not in the list reaches a different tool.
		JOIN -> "Once tool_load says one is loaded it stays yours for the rest of this conversation: in this turn call it with " +
			"tool_run rather than loading it again, and from the next it is marked (loaded) here and called by its own name."
		RUN -> "Once tool_load says one is loaded it stays yours for the rest of this conversation, still marked here as it was: " +
			"call it with tool_run rather than loading it again."
		RUN_ONLY -> "Once tool_load says one is loaded it stays yours for the rest of this conversation, still marked here as it was, " +
			"and you do not load it again. " + rule(example)
	}

	/** How a freshly loaded tool is called, in one sentence. */
	val described: String
		get() = when (this) {
			JOIN -> "Call it with tool_run in this turn; from your next turn it is in your list of tools and called by its own name."
			RUN -> "You call it with tool_run from then on."
			RUN_ONLY -> "You call it with tool_run from then on, and only so: never by its own name."
		}

	/** The lead-in to the list of tools already loaded. */
	fun loaded(example: String): String = when (this) {
		JOIN -> "In this turn call them with tool_run, giving the name and the arguments, whatever your list of tools still marks them." +
			" From your next turn they are in your list of tools, and you call them by their own names:\n"
		RUN -> "Call them with tool_run, giving the name and the arguments, for the rest of this conversation, whatever your list of" +
			" tools still marks them:\n"
		// RUN_ONLY reuses the same rule text here as in held and listing, so the model reads one
		// consistent wording in each place.
		RUN_ONLY -> rule(example) + "\n"
	}

	/** The rule to add to the tool listing, or null where none is needed. */
	fun listing(example: String): String? = if (this == RUN_ONLY) rule(example) else null

	companion object {
		/** JOIN where the backend joins loaded tools to its list, RUN_ONLY for a [ProviderType.LLAMA_CPP] backend that does not offer all tools, RUN otherwise. */
		fun of(loading: ToolLoading): LoadedTools = when {
			// Joining wins over the backend type, so a llama.cpp backend that joins loaded tools
			// still gets JOIN.
			loading.joinsLoaded -> JOIN
			// A llama.cpp backend that offers all tools falls through to RUN, not RUN_ONLY.
			loading.type == ProviderType.LLAMA_CPP && !loading.offersAll -> RUN_ONLY
			else -> RUN
		}

		/** The rule for calling a tool that never joins the list of tools, with [example] as the tool named in the sample call. */
		fun rule(example: String): String =
			"A tool marked (load it first) is not in your list of tools and never will be in this conversation, even once loaded, " +
				"so it can only ever be called through tool_run - never by its own name, in this turn or any later one: a call by a " +
				"name that is not in your list of tools reaches a different tool. Call it as tool_run with {\"name\": \"" +
				example + "\", \"arguments\": {...its arguments...}}."
	}
}
