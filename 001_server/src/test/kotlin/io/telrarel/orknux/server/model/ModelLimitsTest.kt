package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.model.ModelTestSupport.data
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** A model's quotas refuse calls past them; its throttle holds calls until they keep to its rate. */
class ModelLimitsTest : ModelSpringTest() {

    @Autowired lateinit var models: ModelChatClient

    private val asked = listOf(ChatTurn("user", "how are you"))

    @Test
    fun `a model past its token quota or its requests per minute is refused`() {
        val tokens = ModelTestSupport.chatModel(graphql)
        // Quota of 10 tokens a day: the first call is answered but spends past 10, so the next is
        // refused.
        data(graphql, "mutation(\$m: ID!) { setModelQuotas(id: \$m, tokenLimit: 10, resetInterval: DAILY) { tokenLimit } }", mapOf("m" to tokens))
        assertInstanceOf(ChatCompletion.Answered::class.java, models.complete(tokens, asked))
        val spent = models.complete(tokens, asked)
        assertTrue(spent is ChatCompletion.Failed && "quota of 10 tokens" in spent.reason, spent.toString())

        val requests = ModelTestSupport.chatModel(graphql)
        // One request a minute: a second call within the same minute is refused.
        data(graphql, "mutation(\$m: ID!) { setModelQuotas(id: \$m, requestsPerMinute: 1) { requestsPerMinute } }", mapOf("m" to requests))
        assertInstanceOf(ChatCompletion.Answered::class.java, models.complete(requests, asked))
        val refused = models.complete(requests, asked)
        assertTrue(refused is ChatCompletion.Failed && "1 requests this minute" in refused.reason, refused.toString())
    }

    @Test
    fun `a throttled model holds the next call until it keeps to the rate`() {
        val model = ModelTestSupport.chatModel(graphql)
        // 0.5 per second allows one call every 2 seconds. The assert asks for at least 1_500 ms,
        // leaving slack for timing.
        data(graphql, "mutation(\$m: ID!) { setModelThrottle(id: \$m, throttleRequestsPerSecond: 0.5) { throttleRequestsPerSecond } }", mapOf("m" to model))
        assertInstanceOf(ChatCompletion.Answered::class.java, models.complete(model, asked))
        val started = System.nanoTime()
        assertInstanceOf(ChatCompletion.Answered::class.java, models.complete(model, asked))
        // Nanoseconds to milliseconds.
        val held = (System.nanoTime() - started) / 1_000_000
        assertTrue(held >= 1_500, "held $held ms")
    }
}
