package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.connector.model.ChatTurn
import io.telrarel.orknux.connector.model.ModelChatClient
import io.telrarel.orknux.server.llm.SessionModelCall
import io.telrarel.orknux.server.llm.SessionModelCallRepository
import io.telrarel.orknux.server.model.ModelTestSupport.data
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

/** A model's usage by day and its speed read back what its calls recorded. */
class ModelUsageTest : ModelSpringTest() {

    @Autowired lateinit var models: ModelChatClient

    @Autowired lateinit var calls: SessionModelCallRepository

    @Test
    fun `usage by day and speed read back the recorded calls`() {
        val model = ModelTestSupport.chatModel(graphql)
        // Prices are per million tokens. With 10 input and 20 output tokens the cost is (10 × 2.0
        // + 20 × 4.0) / 1,000,000 = 0.0001.
        data(graphql, "mutation(\$m: ID!) { updateModel(id: \$m, input: {inputPrice: 2.0, outputPrice: 4.0}) { id } }", mapOf("m" to model))
        // Two calls, so both usage and speed count 2.
        val answers = (1..2).map { models.complete(model, listOf(ChatTurn("user", "count to $it"))) as ChatCompletion.Answered }
        // What llm/SessionSpend keeps of a call made in a session (SessionSpend itself waits for the sessions).
        answers.forEach { calls.save(SessionModelCall(7, model, it.inputTokens, it.cachedInputTokens, it.outputTokens, it.millis, it.timings)) }

        val today = LocalDate.now().toString()
        val usage = data(graphql, "query(\$m: ID!, \$d: String) { modelUsage(modelId: \$m, from: \$d) { day inputTokens outputTokens cost calls } }",
            mapOf("m" to model, "d" to today))["modelUsage"] as List<*>
        val input = answers.sumOf { it.inputTokens }
        val output = answers.sumOf { it.outputTokens }
        val cost = (input * 2.0 + output * 4.0) / 1_000_000
        // Token counts come back as doubles. The cost comes back as a plain decimal string without
        // trailing zeros, so 0.000100 reads "0.0001" and never "1E-4".
        assertEquals(listOf(mapOf("day" to today, "inputTokens" to input.toDouble(), "outputTokens" to output.toDouble(),
            "cost" to cost.toBigDecimal().stripTrailingZeros().toPlainString(), "calls" to 2)), usage)

        val speed = data(graphql, "query(\$m: ID!) { model(id: \$m) { speed { calls generatedTokens generatedTokensPerSecond } speedOverTime(unit: DAY) { points { calls } } } }",
            mapOf("m" to model))["model"] as Map<*, *>
        // generatedTokens is the output tokens summed over both calls.
        assertEquals(mapOf("calls" to 2, "generatedTokens" to output.toDouble(), "generatedTokensPerSecond" to 40.0), speed["speed"])
        assertEquals(listOf(mapOf("calls" to 2)), (speed["speedOverTime"] as Map<*, *>)["points"])
    }
}
