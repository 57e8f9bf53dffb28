package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.model.ModelTestSupport
import java.time.OffsetDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** What is posted to a session is taken once; what is withdrawn never arrives; what is booked wakes the session when due. */
class SessionInboxTest : SessionSpringTest() {

    @Autowired lateinit var inbox: SessionInbox

    @Test
    fun `posted, taken once, withdrawn, and woken when due`() {
        val session = recorder.open(ModelTestSupport.workspace(graphql), "test", "inbox")
        inbox.post(session, SessionEventKind.ANSWER, "yes")
        // The returned handle is what withdraw takes.
        val asked = inbox.postArrived(session, "also this")
        assertTrue(inbox.withdraw(session, asked))
        // The withdrawn post never comes out, and take empties the inbox.
        assertEquals(listOf("yes"), inbox.take(session))
        assertEquals(emptyList<String>(), inbox.take(session))
        assertFalse(inbox.withdraw(session, asked))

        // Cleared so that only the wake-up from the timer below counts.
        heard.woken.clear()
        // Booked one second out. The due event is then awaited for up to 15 seconds.
        inbox.posted(session, SessionEventKind.TIMER, "rang", OffsetDateTime.now().plusSeconds(1))
        val until = System.currentTimeMillis() + 15_000
        while (session !in heard.woken && System.currentTimeMillis() < until) Thread.sleep(200)
        assertTrue(session in heard.woken)
        assertEquals(listOf("rang"), inbox.take(session))
    }
}
