package io.telrarel.orknux.server.issue

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The statuses a workspace's issues move through. A workspace that has none yet gets the plain
 * three the first time it is asked: Open (where new issues start), In progress and Done (closed).
 */
@Service
class IssueStatusCatalogue(private val statuses: IssueStatusRepository, private val issues: IssueRepository) {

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

    /** The status [id]; refused when there is none. */
    fun status(id: Long): IssueStatusDefinition = statuses.findByIdOrNull(id) ?: throw IssueStatusNotFoundException(id)

    /** Adds a status at the end of the board; it may count as closed, never as where issues start. */
    @Transactional
    fun add(workspaceId: Long, key: String, label: String, color: String?, closed: Boolean): IssueStatusDefinition {
        val all = of(workspaceId)
        val upper = key.trim().uppercase()
        if (!KEY.matches(upper)) throw IssueStatusKeyInvalidException(key)
        if (statuses.named(workspaceId, upper) != null) throw IssueStatusKeyTakenException(upper)
        return statuses.save(
            IssueStatusDefinition(
                workspaceId = workspaceId, key = upper, label = labelOf(label), color = colorOf(color),
                position = (all.maxOfOrNull { it.position } ?: -1) + 1, closed = closed,
            ),
        )
    }

    /** Changes what is given of [id]; [initial] true makes it where new issues start, in place of the one that was. */
    @Transactional
    fun change(id: Long, label: String?, color: String?, initial: Boolean?, closed: Boolean?): IssueStatusDefinition {
        val status = status(id)
        val all = of(status.workspaceId)
        label?.let { status.label = labelOf(it) }
        color?.let { status.color = colorOf(it) }
        val becomesClosed = closed ?: status.closed
        if ((initial == true || status.initial) && becomesClosed) throw IssueStatusInitialClosedException(status.label)
        if (status.closed && !becomesClosed && all.count { it.closed } == 1) throw IssueStatusLastClosedException(status.label)
        status.closed = becomesClosed
        if (initial == true && !status.initial) {
            all.filter { it.initial }.forEach { it.initial = false }
            status.initial = true
        }
        statuses.saveAll(all)
        return statuses.save(status)
    }

    /** Puts the workspace's statuses in the order of [ids], which names each of them once. */
    @Transactional
    fun reorder(workspaceId: Long, ids: List<Long>): List<IssueStatusDefinition> {
        val all = of(workspaceId)
        if (ids.size != all.size || ids.toSet() != all.map { it.id }.toSet()) throw IssueStatusReorderException()
        val byId = all.associateBy { it.id }
        ids.forEachIndexed { position, id -> byId.getValue(id).position = position }
        statuses.saveAll(all)
        return statuses.findByWorkspaceIdOrderByPositionAscIdAsc(workspaceId)
    }

    /** Removes [id]; refused for where new issues start, the last closed one, and one issues are on. */
    @Transactional
    fun remove(id: Long): IssueStatusDefinition {
        val status = status(id)
        if (status.initial) throw IssueStatusInitialException(status.label)
        if (status.closed && of(status.workspaceId).count { it.closed } == 1) throw IssueStatusLastClosedException(status.label)
        val on = issues.countByWorkspaceIdAndStatus(status.workspaceId, status.key)
        if (on > 0) throw IssueStatusInUseException(status.label, on)
        statuses.delete(status)
        return status
    }

    /** Each status of the board, in its order, with how many issues are on it. */
    @Transactional
    fun counts(workspaceId: Long): List<IssueStatusCount> =
        of(workspaceId).map { IssueStatusCount(it.key, issues.countByWorkspaceIdAndStatus(workspaceId, it.key)) }

    private fun labelOf(label: String): String =
        label.trim().takeIf { it.isNotEmpty() && it.length <= 60 } ?: throw IssueStatusLabelInvalidException()

    /** A blank colour is none. */
    private fun colorOf(color: String?): String? {
        val given = color?.trim()?.ifEmpty { null } ?: return null
        if (given.length > 32 || !COLOR.matches(given)) throw IssueStatusColorInvalidException(color)
        return given
    }

    private companion object {
        val KEY = Regex("[A-Z0-9_]{1,32}")
        /** A hex colour, a named one, or an rgb()/hsl() form. */
        val COLOR = Regex("#[0-9a-fA-F]{3,8}|[a-zA-Z]+|(rgb|hsl)a?\\([0-9.,%/ ]+\\)")
    }
}
