package io.telrarel.orknux.server.admin

import io.telrarel.orknux.server.errors.ErrorRecorder
import io.telrarel.orknux.server.errors.ErrorSource
import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.refusal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jdbc.core.JdbcTemplate

/** The doctor's checks, the error report over recorded failures, and log levels changed, refused and put back. */
class AdminReportTest : ModelSpringTest() {

    @Autowired lateinit var errors: ErrorRecorder

    @Autowired lateinit var jdbc: JdbcTemplate

    @Test
    fun `the doctor's seven checks report the installation as it stands`() {
        val ws = ModelTestSupport.workspace(graphql)
        // A secret stored under another key than the one in use.
        jdbc.update("insert into workspace_variable (catalog_id, last_modified_at, workspace_id, kind, type, last_modified_by, name, value) values (?, ?, ?, ?, ?, ?, ?, ?)",
            1, java.sql.Timestamp(System.currentTimeMillis()), ws, "SECRET", "STRING", "test", "stolen", "bm02JYMmv9IwgjH2HL5dVR17toZcWRRsLBpd")
        // And one in an MCP server's secret, a column the check reads as well.
        data(graphql, "mutation(\$w: ID!) { createMcpServer(workspaceId: \$w, input: {name: \"Tools\", address: \"http://127.0.0.1:9/mcp\", secret: \"tools-secret\"}) { id } }", mapOf("w" to ws))
        // The server is made through the API first so its row exists; only then is the column
        // overwritten directly, because the mutation would store the secret under the key in use.
        jdbc.update("update mcp_server set secret = ? where workspace_id = ?", "bm02JYMmv9IwgjH2HL5dVR17toZcWRRsLBpd", ws)
        // associate keeps the order the doctor returns the checks in, so the key list below also
        // checks that order.
        val checks = (data(graphql, "{ doctor { name verdict detail } }")["doctor"] as List<*>).associate { (it as Map<*, *>)["name"] to it }
        // Seven checks, returned in alphabetical order by name.
        assertEquals(listOf("attachmentsLocation", "authentication", "origins", "replicas", "schema", "secretKey", "storedSecrets"), checks.keys.toList())
        // attachmentsLocation's verdict is not asserted. storedSecrets fails because of the two
        // unreadable values written above, and secretKey only warns.
        assertEquals(listOf("OK", "OK", "OK", "OK", "WARN", "FAIL"), listOf("authentication", "origins", "replicas", "schema", "secretKey", "storedSecrets").map { (checks[it] as Map<*, *>)["verdict"] })
        // The detail counts unreadable values per table and column: one in
        // workspace_variable.value here, and one in mcp_server.secret next.
        assertTrue(((checks["storedSecrets"] as Map<*, *>)["detail"] as String).contains("1 in workspace_variable.value"))
        assertTrue(((checks["storedSecrets"] as Map<*, *>)["detail"] as String).contains("1 in mcp_server.secret"))
        // The server the key can't read goes, so the other tests of this context read every MCP server.
        jdbc.update("delete from mcp_server where workspace_id = ?", ws)
    }

    @Test
    fun `the error report counts, ranks and lists the recorded failures of a workspace`() {
        // A fresh workspace, so the report holds only the three failures recorded below.
        val ws = ModelTestSupport.workspace(graphql)
        errors.record(ws, ErrorSource.MODEL, "Tiny", "The model did not answer")
        errors.record(ws, ErrorSource.MODEL, "Tiny", "The model did not answer again")
        errors.record(ws, ErrorSource.AGENT, "web_fetch", "Refused address")
        val report = data(graphql, "query(\$f: UsageReportFilter) { errorReport(filter: \$f, order: SUBJECT, ascending: true) { total counts { source count } often { subject count } days { models agents } rows { subject message } } }",
            mapOf("f" to mapOf("workspaceId" to ws)))["errorReport"] as Map<*, *>
        assertEquals(3, report["total"])
        // Every source is listed, even one with nothing recorded (RUN at 0). They come in the
        // order shown, which for these numbers is lowest count first.
        assertEquals(listOf(mapOf("source" to "RUN", "count" to 0), mapOf("source" to "AGENT", "count" to 1), mapOf("source" to "MODEL", "count" to 2)), report["counts"])
        // Subjects rank by how often they failed, highest first: Tiny twice, then web_fetch once.
        assertEquals(listOf(mapOf("subject" to "Tiny", "count" to 2), mapOf("subject" to "web_fetch", "count" to 1)), report["often"])
        // The last day holds the three failures just recorded: 2 from models and 1 from agents.
        assertEquals(mapOf("models" to 2, "agents" to 1), (report["days"] as List<*>).last())
        // Rows follow the requested order, SUBJECT ascending, so both Tiny rows come before
        // web_fetch.
        assertEquals(listOf("Tiny", "Tiny", "web_fetch"), (report["rows"] as List<*>).map { (it as Map<*, *>)["subject"] })
    }

    @Test
    fun `log levels are set, the root below INFO reverts, and a bad name or an inheriting root are refused`() {
        val set = "mutation(\$n: String!, \$l: LogLevel) { setLogLevel(name: \$n, level: \$l) { loggers { name level effectiveLevel revertsAt } } }"
        data(graphql, set, mapOf("n" to "io.telrarel.orknux.test", "l" to "DEBUG"))
        // The level is read back through SLF4J, so the running logger changed and not just the
        // reply.
        assertEquals(true, LoggerFactory.getLogger("io.telrarel.orknux.test").isDebugEnabled)
        val root = (data(graphql, set, mapOf("n" to "ROOT", "l" to "DEBUG"))["setLogLevel"] as Map<*, *>)["loggers"] as List<*>
        // ROOT comes first in the list. Setting it below INFO gives it a revertsAt time.
        assertNotNull((root.first() as Map<*, *>)["revertsAt"])

        // A null level means inherit, and ROOT has no parent to inherit from.
        assertEquals("RootLogLevelInherit", refusal(graphql, set, mapOf("n" to "ROOT", "l" to null)))
        assertEquals("LoggerNameInvalid", refusal(graphql, set, mapOf("n" to "no spaces", "l" to "INFO")))
        // Zero minutes is refused, and the refusal leaves the stored value as it was.
        assertEquals("LogRootRevertOutOfRange", refusal(graphql, "mutation { setLogRootRevertMinutes(minutes: 0) { rootRevertMinutes } }"))

        // Both loggers are cleared so that later tests don't run with DEBUG turned on.
        data(graphql, "mutation { clearLogLevel(name: \"ROOT\") { rootRevertMinutes } }")
        data(graphql, "mutation { clearLogLevel(name: \"io.telrarel.orknux.test\") { rootRevertMinutes } }")
        assertEquals(false, LoggerFactory.getLogger("io.telrarel.orknux.test").isDebugEnabled)
        val levels = data(graphql, "{ logLevels { loggers { name revertsAt } rootRevertMinutes } }")["logLevels"] as Map<*, *>
        // The refused 0 above did not change the revert window, which reads 60 minutes.
        assertEquals(60, levels["rootRevertMinutes"])
        // With ROOT cleared, no revert is pending.
        assertEquals(null, ((levels["loggers"] as List<*>).first() as Map<*, *>)["revertsAt"])
    }
}
