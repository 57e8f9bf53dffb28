/*
 * Answers one XPath 1.0 question per call over an XML or SVG file stored under a key, and returns
 * only the answer as JSON. The run method checks the tool name and the JSON arguments, loads the
 * bytes through xmlFile and hands them to HostileXml.query. A plain value goes back as it is; a
 * node set is paged by offset and limit, and each node on the page becomes a small map through
 * described. Page size and attribute length limits are read from Tuning on each call, and refusals
 * come back as an object with one error field.
 */
package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.action.ValueType
import io.telrarel.orknux.server.tuning.Tunable
import io.telrarel.orknux.server.tuning.Tuning
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * Reading XML without the document entering the conversation - which is the same thing
 * for SVG, an XML document. One question per call, an XPath 1.0 expression over a file
 * held by key, and what comes back is the answer: a count, a value, or a page of the
 * matching nodes with their attributes and their short text.
 */
@Component
class XmlCapability(
    private val files: StoredFiles,
    private val tuning: Tuning,
    private val mapper: ObjectMapper,
) : EmbeddedCapability {

    override val key = CAPABILITY
    override val name = "XML"

    override fun tools() = listOf(
        EmbeddedTool(
            name = QUERY,
            description = "Answers an XPath 1.0 question about an XML or SVG file kept under " +
                    "a key in this session - an attachment, a scratchpad, a kept answer - without " +
                    "the file entering the conversation: only the answer does. Use it instead of " +
                    "reading a large file whole with svg_read. A node-set answers its count and a " +
                    "page of the nodes with their attributes and short text (//svg:circle[@r > 0.5], " +
                    "//svg:g[@id='U3']/*); a number, string or boolean answers as a value " +
                    "(count(//svg:path), sum(//item/@qty), string(//svg:title)). On an SVG write " +
                    "//svg:path or //*[local-name()='path']; //path works too. Long attribute values " +
                    "such as a path's d are cut with their length said, unless full is true. For " +
                    "where SVG shapes are - sizes, positions, spacing, groups - use svg_measure.",
            params = listOf(
                EmbeddedParam(KEY, ValueType.STRING, "The key the XML or SVG file is kept under.", required = true),
                EmbeddedParam(XPATH, ValueType.STRING, "The XPath 1.0 expression.", required = true),
                EmbeddedParam(OFFSET, ValueType.NUMBER, "How many matching nodes to skip, for the next page. Left out, 0."),
                EmbeddedParam(LIMIT, ValueType.NUMBER, "How many matching nodes to list. Left out, as many as allowed."),
                EmbeddedParam(FULL, ValueType.BOOLEAN, "true to have long attribute values and text whole."),
            ),
            summary = "Asks an XPath question of an XML or SVG file without reading it whole.",
            asks = StoredReader(ASKS, KEY),
            readOnly = true,
        ),
    )

    override fun run(name: String, arguments: String, workspaceId: Long, sessionId: Long?): String {
        // The name arrives without the capability prefix, which is why the refusal adds xml_ back
        // on.
        if (name != QUERY) return refusal("There is no tool called xml_$name.")
        val args = runCatching { mapper.readTree(arguments) }.getOrNull() ?: return refusal("That is not valid JSON.")
        // A missing, non-string or blank xpath is refused before any file is loaded, so it is
        // reported even when the key is missing too.
        val xpath = text(args, XPATH)?.trim()?.takeIf { it.isNotEmpty() } ?: return refusal("Give the xpath expression.")
        val bytes = when (val found = xmlFile(files, tuning, text(args, KEY), sessionId)) {
            is Loaded.Refused -> return refusal(found.reason)
            is Loaded.File -> found.bytes
        }

        val answer = try {
            HostileXml.query(bytes, xpath)
        } catch (refused: HostileXml.Refused) {
            // A refusal message may be null, which gives an empty error string.
            return refusal(refused.message.orEmpty())
        }
        // mutableMapOf keeps insertion order, so count is written before offset, nodes and more.
        val still = mutableMapOf<String, Any?>()
        when (val value = answer.answer) {
            is HostileXml.Answer.Value -> still[VALUE] = value.value
            is HostileXml.Answer.Nodes -> {
                val most = tuning.get(Tunable.XML_MATCHES_MOST)
                // A negative offset counts as 0; a missing, zero or negative limit means the tuned
                // maximum, and a larger one is lowered to it. With a maximum of 50, a limit of 80
                // lists 50 and a limit of "10" lists 10.
                val offset = number(args, OFFSET)?.coerceAtLeast(0) ?: 0
                val limit = (number(args, LIMIT)?.takeIf { it > 0 } ?: most).coerceAtMost(most)
                // With full set, the cap is Int.MAX_VALUE, so cut never shortens anything.
                val cap = if (flag(args, FULL)) Int.MAX_VALUE else tuning.get(Tunable.XML_ATTRIBUTE_CHARACTERS)
                // An offset past the end gives an empty page, while count still reports every
                // match.
                val page = value.nodes.drop(offset).take(limit)
                still[COUNT] = value.nodes.size
                if (offset > 0) still["offset"] = offset
                still["nodes"] = page.map { described(it, cap) }
                // With 120 matches, offset 50 and limit 50, the page holds 50 nodes, reached is
                // 100, and the reply says "20 more; pass offset 100".
                val reached = offset + page.size
                if (reached < value.nodes.size) {
                    still["more"] = "${value.nodes.size - reached} more; pass offset $reached for the next ones"
                }
                // HostileXml reports when it matched with namespaces ignored, and the reply then
                // names the stricter spelling.
                if (answer.namespacesIgnored) {
                    still["namespaces"] =
                        "matched with namespaces ignored: the document's elements are in a namespace, " +
                            "so on it //svg:name or //*[local-name()='name'] is the strict spelling"
                }
            }
        }
        return mapper.writeValueAsString(still)
    }

    /**
     * A matching node, said by what it is: an element as its name, its attributes and its
     * short text; an attribute as name and value; text and comments as the text, bounded
     * the same way the attributes are; a document as its root element's name.
     */
    private fun described(node: org.w3c.dom.Node, cap: Int): Map<String, Any?> {
        when (node) {
            is org.w3c.dom.Element -> {
                val said = LinkedHashMap<String, Any?>()
                said["element"] = node.nodeName
                val attributes = node.attributes
                if (attributes.length > 0) {
                    said["attributes"] = (0 until attributes.length).map { attributes.item(it) }
                        .associate { it.nodeName to cut(it.nodeValue, cap) }
                }
                // Only element children are counted; text and comment children are left out of the
                // number.
                val children = (0 until node.childNodes.length)
                    .count { node.childNodes.item(it).nodeType == org.w3c.dom.Node.ELEMENT_NODE }
                if (children > 0) said["children"] = children
                // textContent joins the text of the whole subtree, so a group reports its
                // descendants' text, with each run of whitespace collapsed to one space before it
                // is cut.
                val text = node.textContent?.trim().orEmpty()
                if (text.isNotEmpty()) said["text"] = cut(text.replace(SPACES, " "), cap)
                return said
            }

            is org.w3c.dom.Attr -> return linkedMapOf(
                "attribute" to node.name,
                "value" to cut(node.value, cap),
                "of" to node.ownerElement?.nodeName,
            )

            else -> return when (node.nodeType) {
                org.w3c.dom.Node.TEXT_NODE, org.w3c.dom.Node.CDATA_SECTION_NODE ->
                    mapOf("text" to cut(node.nodeValue.orEmpty(), cap))

                org.w3c.dom.Node.COMMENT_NODE -> mapOf("comment" to cut(node.nodeValue.orEmpty(), cap))
                // A Document has no owner document, so ownerDocumentOrSelf falls back to the node
                // itself to reach its root element.
                org.w3c.dom.Node.DOCUMENT_NODE ->
                    mapOf("document" to ownerDocumentOrSelf(node)?.documentElement?.nodeName)

                else -> mapOf("node" to node.nodeName, "value" to node.nodeValue?.let { cut(it, cap) })
            }
        }
    }

    private fun ownerDocumentOrSelf(node: org.w3c.dom.Node): org.w3c.dom.Document? =
        node.ownerDocument ?: node as? org.w3c.dom.Document

    /**
     * Anything other than a JSON string, such as a numeric key, reads as null and is then refused
     * as missing.
     */
    private fun text(args: JsonNode, name: String): String? =
        args.path(name).takeIf { it.isString }?.stringValue()

    private fun refusal(said: String) = mapper.writeValueAsString(mapOf("error" to said))

    companion object {
        const val CAPABILITY = "xml"
        const val QUERY = "query"
        // The full tool name is the capability key joined to QUERY with an underscore, the same
        // form the unknown-tool refusal uses.
        const val QUERY_TOOL = "xml_query"
        const val KEY = "key"
        const val XPATH = "xpath"
        const val OFFSET = "offset"
        const val LIMIT = "limit"
        const val FULL = "full"
        const val COUNT = "count"
        const val VALUE = "value"
        // Media types handed to StoredReader together with the key parameter.
        val ASKS = setOf("application/xml", "text/xml", "image/svg+xml")
        private val SPACES = Regex("\\s+")

        // With a cap of 200, a 500-character value keeps its first 200 characters followed by "…
        // (500 characters)". A value exactly at the cap is left whole.
        fun cut(value: String, cap: Int): String =
            if (value.length <= cap) value else "${value.take(cap)}… (${value.length} characters)"

        fun number(node: JsonNode, name: String): Int? =
            when {
                node.path(name).isNumber -> node.path(name).intValue()
                // Numbers given as strings are accepted after trimming, so " 7 " gives 7, while
                // "7.5" or "seven" gives null and the caller's default applies.
                node.path(name).isString -> node.path(name).stringValue().trim().toIntOrNull()
                else -> null
            }

        // Only a JSON true or the string "true" in any case counts as set; a missing value, false,
        // 1 or any other string gives false.
        fun flag(node: JsonNode, name: String): Boolean {
            val asked = node.path(name)
            return (asked.isBoolean && asked.booleanValue()) ||
                (asked.isString && asked.stringValue().trim().equals("true", ignoreCase = true))
        }
    }
}
