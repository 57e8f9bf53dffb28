package io.telrarel.orknux.server.issue

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The statuses a workspace's issues move through. A workspace that has none yet gets the plain
 * three the first time it is asked: Open (where new issues start), In progress and Done (closed).
 */
@Service
class IssueStatusCatalogue(private val statuses: IssueStatusRepository) {

    /** The workspace's statuses in board order. */
    @Transactional
    fun of(workspaceId: Long): List<IssueStatusDefinition> =
        statuses.findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId).ifEmpty {
            statuses.saveAll(
                listOf(
                    IssueStatusDefinition(workspaceId = workspaceId, key = "OPEN", label = "Open", position = 0, initial = true),
                    IssueStatusDefinition(workspaceId = workspaceId, key = "IN_PROGRESS", label = "In progress", position = 1),
                    IssueStatusDefinition(workspaceId = workspaceId, key = "DONE", label = "Done", position = 2, closed = true),
                ),
            )
        }

    /** The key of the status new issues start on. */
    fun initialOf(workspaceId: Long): String = of(workspaceId).let { all -> (all.firstOrNull { it.initial } ?: all.first()).key }

    /** The workspace's status whose key is [key], ignoring case; refused when it has none. */
    fun named(workspaceId: Long, key: String): IssueStatusDefinition =
        of(workspaceId).firstOrNull { it.key.equals(key.trim(), ignoreCase = true) }
            ?: throw IssueStatusUnknownException(key, of(workspaceId).map { it.key })
}
