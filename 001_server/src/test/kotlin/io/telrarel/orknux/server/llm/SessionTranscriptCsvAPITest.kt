package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.chat.ChatSession
import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.model.ModelTestSupport
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

/** A session's transcript as CSV; another person's chat session is not found. */
class SessionTranscriptCsvAPITest : SessionSpringTest() {

    @Autowired lateinit var transcripts: SessionTranscriptCsvAPI

    @Autowired lateinit var chats: ChatSessionRepository

    @Test
    fun `the transcript downloads, and another person's chat is refused`() {
        val workspace = ModelTestSupport.workspace(graphql)
        val mine = recorder.open(workspace, "test", "csv")
        recorder.userSaid(mine, "ada", "=1+1")
        recorder.agentSaid(mine, "helper", "say \"2\"")
        // The body starts with a byte order mark, which is removed before splitting into lines.
        val csv = transcripts.download(mine, null, null).body!!.toString(Charsets.UTF_8).removePrefix("\uFEFF").lines()
        assertEquals("\"at\",\"kind\",\"actor\",\"content\",\"result\",\"millis\"", csv[0])
        // The first column is the time and is cut off. A leading "=" gains a quote mark, so a
        // spreadsheet won't read it as a formula. Inner quotes are doubled. The trailing empty
        // line is skipped.
        assertEquals(listOf("\"USER\",\"ada\",\"'=1+1\",\"\",\"\"", "\"AGENT\",\"helper\",\"say \"\"2\"\"\",\"\",\"\""),
            csv.drop(1).filter { it.isNotEmpty() }.map { it.substringAfter(',') })

        val conversation = UUID.randomUUID().toString()
        // A chat session owned by bob. Its conversation id is the name under which the recorder
        // opens it.
        chats.save(ChatSession(workspaceId = workspace, userId = "bob", conversationId = conversation))
        val bobs = recorder.open(workspace, "chat", conversation)
        SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken("ann", null, emptyList())
        // For ann, bob's chat session is answered as not found, the same as if it didn't exist.
        assertEquals(HttpStatus.NOT_FOUND, transcripts.download(bobs, null, null).statusCode)
    }
}
