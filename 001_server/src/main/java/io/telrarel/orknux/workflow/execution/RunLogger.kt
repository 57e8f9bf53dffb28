package io.telrarel.orknux.workflow.execution

import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/** Writes a run's log: kept with the run, and echoed to the server's log. */
@Component
class RunLogger(private val lines: ExecutionLogRepository) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * The line is saved before it is echoed. A failed save throws, so nothing reaches the server
     * log. The echo is at debug level only.
     */
    fun write(executionId: Long, nodeKey: String?, level: LogLevel, text: String) {
        lines.save(ExecutionLog(executionId = executionId, nodeKey = nodeKey, level = level, text = text))
        log.debug("run {} {} {}: {}", executionId, nodeKey ?: "-", level, text)
    }
}
