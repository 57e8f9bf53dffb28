package io.telrarel.orknux.server.llm

import io.telrarel.orknux.connector.model.ChatCompletion
import io.telrarel.orknux.server.model.ModelTestSupport
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.usage.PersonUsageRepository
import io.telrarel.orknux.server.usage.PromptSource
import io.telrarel.orknux.server.usage.Prompter
import io.telrarel.orknux.server.usage.Prompting
import io.telrarel.orknux.workflow.execution.StepInterrupts
import java.math.BigDecimal
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.mockito.Mockito.verify
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

/** A model call charged to its session, its workspace and its step; tracking on and off; the report per person and by day, and a day it can't read refused. */
class SessionSpendTest : SessionSpringTest() {

    @Autowired lateinit var spend: SessionSpend

    @Autowired lateinit var sessions: LlmSessionRepository

    @Autowired lateinit var usage: PersonUsageRepository

    @Test
    fun `calls are charged, tracked while tracking is on, and reported`() {
        // Replaces the person signed in before each test with one holding ROLE_ADMINS.
        SecurityContextHolder.getContext().authentication =
            UsernamePasswordAuthenticationToken("root", null, listOf(SimpleGrantedAuthority("ROLE_ADMINS")))
        val workspace = ModelTestSupport.workspace(graphql)
        val model = ModelTestSupport.chatModel(graphql, workspace)
        // Prices per million tokens: (1,000 × 2.0 + 500 × 4.0) / 1,000,000 = 0.004 per call.
        data(graphql, "mutation(\$m: ID!) { updateModel(id: \$m, input: {inputPrice: 2.0, outputPrice: 4.0}) { id } }", mapOf("m" to model))
        val session = recorder.open(workspace, "test", "spend")
        val call = ChatCompletion.Answered("ok", inputTokens = 1_000, outputTokens = 500)
        data(graphql, "mutation { setUsageTracking(enabled: true) { enabled } }")

        Prompting.by(Prompter(PromptSource.ORKNUX, "ada", name = "Ada")) {
            spend.add(session, workspace, model, call)
            // A call with no session, made inside step 9 "write", is charged to that step instead.
            StepInterrupts.during(StepInterrupts.Step(9, "write")) { spend.add(null, workspace, model, call) }
        }
        val charged = sessions.findById(session).get()
        // Only the first call named the session, so its totals are one call's.
        assertEquals(listOf(1_000L, 500L, BigDecimal("0.004")), listOf(charged.spentInputTokens, charged.spentOutputTokens, charged.spentCost.stripTrailingZeros()))
        // BigDecimal equality counts scale, so the step is charged exactly 0.00400000.
        verify(steps).addSpend(9, "write", BigDecimal("0.00400000"), false)
        // Both tracked calls leave a usage row. The one without a session records 0.
        assertEquals(listOf(session, 0L), usage.findAll().filter { it.workspaceId == workspace }.map { it.sessionId })

        data(graphql, "mutation { setUsageTracking(enabled: false) { enabled } }")
        spend.add(session, workspace, model, call)
        // With tracking off, the third call adds no usage row.
        assertEquals(2, usage.findAll().count { it.workspaceId == workspace })

        val filter = mapOf("workspaceId" to workspace)
        val report = data(graphql, "query(\$f: UsageReportFilter) { usageReport(filter: \$f) { sessions rows { personKey name sessions inputTokens cost } } }",
            mapOf("f" to filter))["usageReport"]
        // Two tracked calls give 2 × 1,000 input tokens and a cost of 2 × 0.004 = 0.008. The row
        // with session 0 counts as no session.
        assertEquals(mapOf("sessions" to 1, "rows" to listOf(mapOf("personKey" to "ada", "name" to "Ada", "sessions" to 1, "inputTokens" to 2_000.0, "cost" to "0.008"))), report)
        assertEquals(mapOf("sessions" to 0), data(graphql, "query(\$f: UsageReportFilter) { usageReport(filter: \$f) { sessions } }",
            mapOf("f" to filter + ("search" to "nobody")))["usageReport"])
        val today = data(graphql, "query(\$f: UsageReportFilter) { usageSeries(filter: \$f) { day inputTokens calls } }",
            mapOf("f" to filter))["usageSeries"] as List<*>
        // Today's point counts the two tracked calls only.
        assertEquals(mapOf("day" to LocalDate.now().toString(), "inputTokens" to 2_000.0, "calls" to 2), today.last())
        // "yesterday" can't be read as a day, so the range is refused.
        assertEquals("UsageRangeInvalid", ModelTestSupport.refusal(graphql, "{ usageReport(filter: {from: \"yesterday\"}) { sessions } }"))
    }
}
