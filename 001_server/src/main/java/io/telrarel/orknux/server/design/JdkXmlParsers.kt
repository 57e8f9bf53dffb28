package io.telrarel.orknux.server.design

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.TransformerFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

/**
 * Points the XML factory look-ups at the JDK's own parser, transformer and XPath.
 *
 * The class path carries other XML implementations (odfdom brings Xerces, batik an old XML API
 * jar), and `newInstance()` would pick whichever service file it met first. Those lack the
 * JDK's secure-processing attributes that embedded/HostileXml sets, and they differ between
 * builds. Runs once, before Spring starts, so every later look-up gets the JDK's classes.
 */
object JdkXmlParsers {

    /**
     * Keys are the system properties the factory look-ups read. XPath's key carries the DOM object
     * model URI because its look-up is per model.
     */
    private val preferred = mapOf(
        DocumentBuilderFactory::class.java.name to "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
        SAXParserFactory::class.java.name to "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
        TransformerFactory::class.java.name to "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
        XPathFactory::class.java.name + ":" + XPathConstants.DOM_OBJECT_MODEL to
            "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl",
    )

    /** Sets each factory property that nobody set before, so a deliberate `-D` still wins. */
    fun prefer() {
        // A property already set, even to another implementation, is left as it is.
        preferred.forEach { (property, implementation) ->
            if (System.getProperty(property) == null) System.setProperty(property, implementation)
        }
    }
}
