package io.telrarel.orknux.server.research

import io.telrarel.orknux.server.workspace.WorkspaceRepository
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component

/**
 * Gives every workspace its research modes when the application starts, and retires the seeded
 * research agents it no longer uses. A failure in one workspace is logged and does not stop the rest.
 */
@Component
class ResearchModeSeeder(
    private val workspaces: WorkspaceRepository,
    private val modes: ResearchModes,
    private val seededAgents: SeededResearchAgents,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    @EventListener(ApplicationReadyEvent::class)
    fun seed() {
        // Each workspace is handled alone; one failing does not skip the others.
        workspaces.findAll().forEach { workspace ->
            val id = workspace.id ?: return@forEach
            // Modes are ensured before agents are retired, and a failure here still lets retiring
            // run.
            runCatching { modes.ensure(id) }
                .onFailure { log.warn("Could not give workspace {} its research modes", id, it) }
            runCatching { seededAgents.retire(id) }
                .onSuccess { deleted ->
                    if (deleted.isNotEmpty()) log.info("Workspace {}: deleted the unused {}", id, deleted.joinToString(", "))
                }.onFailure { log.warn("Could not look for workspace {}'s unused research agents", id, it) }
        }
    }
}
