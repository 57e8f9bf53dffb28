package io.telrarel.orknux.server.model

import com.sun.net.httpserver.HttpServer
import io.telrarel.orknux.connector.model.Brief
import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.Hangup
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.connector.model.ModelUsageRepository
import io.telrarel.orknux.connector.model.ToolParameterSpec
import io.telrarel.orknux.connector.model.ToolSpec
import io.telrarel.orknux.server.chat.LatestAsk
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** Calls through the model client against the stand-in, shaped as the server's own callers shape them. */
class ModelChatClientTest : ModelSpringTest() {

    @Autowired lateinit var models: ModelChatClient

    @Autowired lateinit var asking: LatestAsk

    @Autowired lateinit var usage: ModelUsageRepository

    /** As chat/ChatSentences asks for a continuation: a hang-up of its own, a brief of few tokens, streamed. */
    @Test
    fun `a completion answers from the conversation, with its tokens and timings recorded`() {
        val model = ModelTestSupport.chatModel(graphql)
        // begin and end take the same key and hang-up. The finally ends it even if complete
        // throws.
        val hangup = asking.begin("completion:1")
        val answer = try {
            models.complete(model, listOf(ChatTurn("system", "Continue the message."), ChatTurn("user", "the quick brown fox")),
                hangup = hangup, brief = Brief(40, true, true))
        } finally {
            asking.end("completion:1", hangup)
        }
        answer as ChatCompletion.Answered
        assertTrue(answer.content.endsWith("fox brown quick the"), answer.content)
        assertTrue(answer.inputTokens > 0 && answer.outputTokens > 0)
        assertTrue(answer.timings!!.promptPerSecond!! > 0 && answer.timings!!.generatedTokens == answer.outputTokens)
        // The usage recorded for this model equals input plus output tokens, so the call was
        // recorded exactly once.
        assertEquals(answer.inputTokens + answer.outputTokens, usage.findAll().filter { it.modelId == model }.sumOf { it.inputTokens + it.outputTokens })
    }

    /** As research/ResearchPipeline has a report revised: each piece to the draft as it comes. */
    @Test
    fun `a streamed completion hands over its pieces as they come`() {
        val model = ModelTestSupport.chatModel(graphql)
        val pieces = mutableListOf<String>()
        // Pieces are gathered in order, and joined with "" they make the whole content.
        val answer = models.stream(model, listOf(ChatTurn("system", "Revise."), ChatTurn("user", "one two three"))) { pieces += it }
        answer as ChatCompletion.Answered
        assertTrue(pieces.size > 3)
        assertEquals(answer.content, pieces.joinToString(""))
        // One output token for each piece.
        assertTrue(answer.timings != null && answer.outputTokens == pieces.size.toLong())
    }

    /** As design/DocumentChat runs tools: the call's turn, then its result as a turn carrying the call's id. */
    @Test
    fun `a tool call goes round, the model calling an offered tool and answering from its result`() {
        val model = ModelTestSupport.chatModel(graphql)
        val weather = ToolSpec(name = "weather", description = "The weather in a city.",
            parameters = listOf(ToolParameterSpec("city", "The city.", required = true)), summary = "tell the weather", readOnly = true)
        val conversation = mutableListOf(ChatTurn("system", "Use tools."), ChatTurn("user", "Ask weather for {\"city\": \"Oslo\"}"))
        // With the tool offered, the answer is a call, not text.
        val called = models.complete(model, conversation, listOf(weather))
        called as ChatCompletion.CalledTools
        val call = called.calls.single()
        // The arguments come back as compact JSON.
        assertEquals("weather" to "{\"city\":\"Oslo\"}", call.name to call.arguments)
        conversation.add(called.turn)
        // The result goes back as a user turn carrying the call's id.
        conversation.add(ChatTurn("user", "{\"city\":\"Oslo\",\"sky\":\"clear\"}", toolCallId = call.id))
        val answer = models.complete(model, conversation, emptyList())
        assertInstanceOf(ChatCompletion.Answered::class.java, answer)
        assertEquals("weather answered: {\"city\":\"Oslo\",\"sky\":\"clear\"}", (answer as ChatCompletion.Answered).content)
        // The second call repeats the prompt, so some input tokens come from cache.
        assertTrue(called.timings != null && answer.cachedInputTokens > 0)
    }

    /** A provider that takes the call and never answers: the hang-up still ends it at once. */
    @Test
    fun `a call to a provider that never answers ends when it is hung up`() {
        // Counting down the latch releases the silent handler when the test ends, so it does not
        // wait its full 30 seconds.
        val answered = CountDownLatch(1)
        val silent = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newVirtualThreadPerTaskExecutor()
            createContext("/") { answered.await(30, TimeUnit.SECONDS); it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        try {
            val model = ModelTestSupport.chatModel(graphql, endpoint = "http://127.0.0.1:${silent.address.port}")
            val hangup = Hangup()
            // Another thread hangs up after 300 ms.
            Thread.ofVirtual().start { Thread.sleep(300); hangup.hangUp() }
            val started = System.nanoTime()
            val answer = models.complete(model, listOf(ChatTurn("user", "hello")), hangup = hangup)
            assertEquals(ChatCompletion.Failed("The call was hung up."), answer)
            // The call must end within 5 seconds, though the server would hold it for up to 30.
            assertTrue(System.nanoTime() - started < 5_000_000_000L)
        } finally {
            answered.countDown()
            silent.stop(0)
        }
    }
}
