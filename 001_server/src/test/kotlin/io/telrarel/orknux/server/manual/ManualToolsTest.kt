package io.telrarel.orknux.server.manual

import io.telrarel.orknux.server.mcp.ManualTools
import io.telrarel.orknux.server.model.ModelSpringTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import tools.jackson.databind.ObjectMapper

/** The manual shipped in the jar, read through the orknux_manual tools: its contents, a section in parts, a search. */
class ManualToolsTest : ModelSpringTest() {

    @Autowired lateinit var tools: ManualTools

    @Autowired lateinit var mapper: ObjectMapper

    /**
     * With no arguments, a tool gets an empty string.
     */
    private fun call(name: String, arguments: String = "") = mapper.readTree(tools.run(name, arguments))

    @Test
    fun `the manual lists its chapters, opens a section in parts and finds sections by their words`() {
        val chapters = call(ManualTools.CONTENTS)["chapters"]
        // The chapters come back in this order.
        assertEquals(listOf("getting-started", "agents-and-chats", "administration"), chapters.toList().map { it["id"].stringValue() })
        val administration = chapters.single { it["id"].stringValue() == "administration" }
        // The server-updates section lists three things it covers.
        assertTrue(administration["sections"].any { it["id"].stringValue() == "administration/server-updates" && it["covers"].size() == 3 })

        // A section is still found when named with capitals and surrounding slashes.
        val doctor = call(ManualTools.SECTION, """{"section": "/Administration/The-Doctor/"}""")
        assertEquals("The doctor", doctor["title"].stringValue())
        assertTrue(doctor["text"].stringValue().startsWith("The doctor runs seven checks"))

        val hits = call(ManualTools.SEARCH, """{"query": "pinned release"}""")["hits"]
        // The best-matching section comes first.
        assertEquals("administration/server-updates", hits[0]["id"].stringValue())
        assertTrue(hits[0]["lines"].any { it.stringValue().contains("pinned release") })

        // An unknown section answers with an error field, not a failure of the call.
        assertTrue(call(ManualTools.SECTION, """{"section": "administration/nothing-here"}""")["error"].stringValue().contains("no section"))
    }
}
