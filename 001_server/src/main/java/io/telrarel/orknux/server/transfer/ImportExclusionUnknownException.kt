/*
 * An unchecked exception for leaving out something the file does not carry; its message says what
 * can be left out instead.
 */
package io.telrarel.orknux.server.transfer

class ImportExclusionUnknownException(
    label: String,
    name: String,
) : RuntimeException(
    "This file carries no $label called $name, so there is none to leave out. " +
        "What can be left out is what the file carries, and a tool, an MCP server or the model an agent in it points at; " +
        "anything else it points at has to exist here instead. Nothing was imported.",
)
