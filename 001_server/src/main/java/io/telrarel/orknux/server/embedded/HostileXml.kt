package io.telrarel.orknux.server.embedded

import java.io.ByteArrayInputStream
import javax.xml.XMLConstants
import javax.xml.namespace.NamespaceContext
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathEvaluationResult
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import javax.xml.xpath.XPathNodes
import kotlin.math.abs
import kotlin.math.round as rint
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.EntityResolver
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

/**
 * The hostile XML boundary.
 *
 * [parse] defends the document and [evaluate] defends the answer to a query.
 *
 * Both run through a factory built with `FEATURE_SECURE_PROCESSING`, and the parser has
 * external access empty, so external entities and external DTDs are refused. The JDK's
 * entity size limits apply with their defaults.
 *
 * Internal entities are allowed in the sense that they expand as plain text.
 */
object HostileXml {

    const val SVG_NAMESPACE = "http://www.w3.org/2000/svg"

    private const val XLINK_NAMESPACE = "http://www.w3.org/1999/xlink"

    /**
     * Parses [bytes] as a well-formed XML document.
     *
     * A namespace-unaware parse does not match a namespace-prefixed node test (`//svg:desc`) the way an aware one
     * does; [query] re-queries an unaware parse only when the aware one found nothing on a root in a default
     * namespace.
     *
     * Throws [Refused] when the file is not well-formed, or when it asks for an external entity or an external DTD.
     *
     * @param namespaces whether the parser understands namespaces at all.
     */
    fun parse(bytes: ByteArray, namespaces: Boolean = true): Document {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = namespaces
            isValidating = false
            // Include directives would read other files. An SVG has no use for them.
            isXIncludeAware = false
            // Internal entities expand as plain text.
            isExpandEntityReferences = true
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // Refuse the external DTD subset itself.
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // Refuse external DTD and schema access.
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
            // Internal entities resolve within the document. General entities expand as plain text, bounded by the
            // JDK's entity size limits.
        }
        val builder = factory.newDocumentBuilder().apply {
            // Refuse anything the parser would have opened from disk or from the network.
            setEntityResolver(REFUSE_EXTERNAL)
            // The default handler prints every recoverable error to stderr.
            setErrorHandler(QUIET)
        }
        try {
            return builder.parse(ByteArrayInputStream(bytes))
        } catch (refused: SAXException) {
            val said = refused.message.orEmpty()
            // Refusals are recognised by message text. EXTERNAL_REFUSED matches a throw from
            // REFUSE_EXTERNAL, and "accessExternal" is meant for refusals raised by the empty
            // access-external attributes instead.
            val s = if (EXTERNAL_REFUSED in said || "accessExternal" in said) {
                "this file asks for something outside itself (an external entity or DTD), which is refused: $said"
            } else {
                // SAXParseException reports -1 when the line is unknown, so only a positive number
                // is shown.
                val line = (refused as? SAXParseException)?.lineNumber?.takeIf { it > 0 }
                    ?.let { " at line $it" }.orEmpty()
                "this is not well-formed XML$line: $said"
            }
            // Every SAXException, including a recoverable error rethrown by QUIET, leaves here as
            // Refused.
            throw Refused(s)
        }
    }

    /** A document or an expression was refused; the [message] says why. */
    class Refused(message: String) : RuntimeException(message)

    /**
     * Compiles and evaluates [expression] against [from] in [document] using the JDK XPath implementation with secure
     * processing enabled.
     *
     * Throws [Refused] when the expression does not compile or cannot be evaluated.
     */
    fun evaluate(document: Document, expression: String, from: Node = document): Answer {
        val factory = XPathFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        }
        return factory.newXPath().run {
            // The conventional prefixes plus those declared on the root element.
            namespaceContext = Prefixes(document)
            val compiled = try {
                compile(expression)
            } catch (wrong: XPathExpressionException) {
                // Compilation usually wraps in `XPathExpressionException` where the parse error is the [cause].
                val message = wrong.cause?.message ?: wrong.message ?: "it does not parse"
                throw Refused("that is not an XPath 1.0 expression: $message")
            }
            val result = try {
                compiled.evaluateExpression(from)
            } catch (wrong: XPathExpressionException) {
                val message = wrong.cause?.message ?: wrong.message ?: "it failed"
                throw Refused("that expression could not be evaluated: $message")
            }
            when (result.type()) {
                XPathEvaluationResult.XPathResultType.NODESET -> Answer.Nodes((result.value() as XPathNodes).toList())
                // A NODE result may be null, which gives an empty Nodes rather than a null entry.
                XPathEvaluationResult.XPathResultType.NODE ->
                    Answer.Nodes(listOfNotNull(result.value() as Node?))
                XPathEvaluationResult.XPathResultType.NUMBER -> {
                    val number = (result.value() as Number).toDouble()
                    // A whole number below 1e15 in magnitude becomes a Long, since every such
                    // integer is exact in a double. For example, count() of 3.0 gives 3, 2.5 stays
                    // 2.5, and NaN stays a Double because NaN never equals rint(NaN).
                    Answer.Value(
                        if (number == rint(number) && !number.isInfinite() && abs(number) < 1e15) number.toLong()
                        else number,
                    )
                }
                else -> Answer.Value(result.value())
            }
        }
    }

    sealed interface Answer {
        data class Nodes(val nodes: List<Node>) : Answer
        data class Value(val value: Any?) : Answer
    }

    /**
     * Parses [bytes] and evaluates [expression] against the namespace-aware document.
     * If the root element is in a default namespace and the query found no nodes, the
     * same expression is tried on a namespace-unaware parse, whose answer is used when
     * it found nodes.
     */
    fun query(bytes: ByteArray, expression: String): Queried {
        val document = parse(bytes)
        val first = evaluate(document, expression)
        val documentElement = document.documentElement
        // In a namespace-unaware parse namespaceURI is null, so this only holds on the aware
        // document when the root is unprefixed but in a namespace.
        val hasDefaultNamespace =
            documentElement?.namespaceURI != null && documentElement.prefix == null
        // Only an empty node-set triggers the retry. A Value such as count() = 0 is never
        // re-queried.
        if (hasDefaultNamespace && first is Answer.Nodes && first.nodes.isEmpty()) {
            val blind = parse(bytes, namespaces = false)
            val plain = evaluate(blind, expression)
            if (plain is Answer.Nodes && plain.nodes.isNotEmpty()) {
                // The unaware document is returned with its answer, because the nodes belong to it
                // and not to the aware parse.
                return Queried(plain, true, blind)
            }
        }
        return Queried(first, false, document)
    }

    /** The answer, whether it came from the namespace-unaware fallback, and the document it was evaluated on. */
    data class Queried(val answer: Answer, val namespacesIgnored: Boolean, val document: Document)

    /** Resolves the `svg`, `xlink` and `xml` prefixes plus those declared on the root element. */
    private class Prefixes(document: Document) : NamespaceContext {

        private val declared: Map<String, String> = buildMap {
            put("svg", SVG_NAMESPACE)
            put("xlink", XLINK_NAMESPACE)
            put("xml", XMLConstants.XML_NS_URI)
            // Respect each document's own declarations after the conventional ones above.
            val attributes = document.documentElement?.attributes ?: return@buildMap
            for (index in 0 until attributes.length) {
                val attribute = attributes.item(index)
                if (attribute.nodeName.startsWith("xmlns:")) {
                    // Only the root's declarations are read, and a root that redeclares svg, xlink
                    // or xml replaces the conventional URI, because later puts win.
                    put(attribute.nodeName.removePrefix("xmlns:"), attribute.nodeValue)
                }
            }
        }

        /**
         * An unknown prefix maps to the empty string, meaning no namespace, instead of null.
         */
        override fun getNamespaceURI(prefix: String?): String = declared[prefix] ?: ""

        /**
         * The map keeps insertion order, so a conventional prefix is found before a root-declared
         * one for the same URI.
         */
        override fun getPrefix(namespaceURI: String?): String? =
            declared.entries.firstOrNull { it.value == namespaceURI }?.key

        override fun getPrefixes(namespaceURI: String?): Iterator<String> =
            declared.filterValues { it == namespaceURI }.keys.iterator()
    }

    /**
     * The message must keep starting with EXTERNAL_REFUSED, because parse matches on that text.
     * When both ids are null, "null" is shown.
     */
    private val REFUSE_EXTERNAL = EntityResolver { publicId, systemId ->
        throw SAXException("external entities and DTDs are refused (${systemId ?: publicId})")
    }

    private val QUIET = object : ErrorHandler {

        /** A parser warning is never the reason to refuse. */
        override fun warning(exception: SAXParseException) {}

        // Recoverable errors are rethrown, so they refuse the document as fatal ones do.
        override fun error(exception: SAXParseException): Nothing = throw exception

        override fun fatalError(exception: SAXParseException): Nothing = throw exception
    }

    // The text an external refusal carries; [parse] recognises refusals by it.
    private const val EXTERNAL_REFUSED = "external entities and DTDs are refused"
}
