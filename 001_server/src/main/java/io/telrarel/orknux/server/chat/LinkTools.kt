/*
 * Offers the agent one read-only tool that reports this installation's base address and, given a
 * path, the full link built from it. shed() hands out an inner ToolShed that lists the tool,
 * claims calls made by its name and runs them. run reads the optional path argument, takes the
 * base address and answers with JSON holding "base" and, when a path was given, "url" built by
 * absolute.
 */
package io.telrarel.orknux.server.chat

import io.telrarel.orknux.connector.model.ToolCall
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.security.InstallationAddress
import org.springframework.stereotype.Service
import tools.jackson.databind.ObjectMapper

/**
 * Gives the agent the address this installation is reached at, and joins a path onto it so that
 * what it sends is a full link rather than a bare path.
 */
@Service
class LinkTools(
    private val address: InstallationAddress,
    private val mapper: ObjectMapper,
) {
	fun shed(): ToolShed = Shed()

	private inner class Shed : ToolShed {
		override fun specs(): List<ToolSpec> =
			listOf(
				ToolSpec(
					name = LINK,
					description =
						"Gives the address this installation is reached at, and turns a path into " +
							"a full link to it. Tools answering about something with a page give its " +
							"address as a path (\"/workspace/9/tasks/28\"); a path pasted into a " +
							"message has no host and does not open. Give it as path to get the link " +
							"to send; leave path out for the address alone.",
					parameters =
						listOf(
							ToolParameterSpec(
								name = PATH,
								description = "A path in this installation, starting with /. Omit for the address alone.",
								required = false,
							),
						),
					readOnly = true,
				),
			)

		override fun handles(name: String) = name == LINK

		override fun run(call: ToolCall): String {
			// The base is read once per call, so "base" and "url" in the answer are built from the
			// same value.
			val base = base()
			// Malformed JSON, a missing path or a non-text path all end as an empty string, so the
			// call still answers with the base alone rather than failing.
			val path = runCatching { mapper.readTree(call.arguments).path(PATH) }.getOrNull()
				?.takeIf { it.isTextual }?.stringValue()?.trim().orEmpty()
			return mapper.writeValueAsString(
				buildMap {
					put("base", base)
					// The "url" key is left out entirely for an empty path.
					if (path.isNotEmpty()) put("url", absolute(base, path))
				},
			)
		}
	}

	/** The installation's address, or a local one when none is set. */
	private fun base(): String = address.base().ifEmpty { "http://localhost:5173" }

	companion object {
		const val LINK = "app_link"
		const val PATH = "path"

		fun absolute(base: String, path: String): String =
			if (path.startsWith("http://") || path.startsWith("https://")) path
			else if (path.startsWith("/")) base + path else "$base/$path"
	}
}
