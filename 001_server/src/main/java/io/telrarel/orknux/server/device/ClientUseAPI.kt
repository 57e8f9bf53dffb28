/*
 * Serves admins every recorded client use, adding each owner's display name and whether
 * DeviceLinks currently lists the client under that user and kind. Rows arrive most recently seen
 * first, and display names are fetched once per distinct user.
 */
package io.telrarel.orknux.server.device

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserRepository
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/** Admin view over the recorded client uses. */
@Controller
class ClientUseAPI(
    private val access: WorkspaceAccess,
    private val uses: ClientUseRepository,
    private val links: DeviceLinks,
    private val users: AppUserRepository,
) {
    /** All recorded client uses, most recently seen first. Admin only. */
    @QueryMapping
    fun clientUses(): List<ClientUseView> {
        access.requireAdmin()
        val rows = uses.findAllByOrderByLastSeenDesc()
        // An unknown user gives a null display name.
        val names = rows.map { it.username }.distinct().associateWith { users.findByUsername(it)?.displayName }
        return rows.map { row ->
            val kind = runCatching { DeviceKind.valueOf(row.kind) }.getOrNull()
            val connected = kind != null && links.computers(row.username, kind).any { it.name == row.name }
            ClientUseView(
                username = row.username,
                displayName = names[row.username],
                kind = row.kind,
                client = row.client,
                name = row.name,
                version = row.version,
                // A desktop row's name stands for its computer.
                computer = if (kind == DeviceKind.DESKTOP) row.name else row.computer,
                firstSeen = row.firstSeen.toString(),
                lastSeen = row.lastSeen.toString(),
                connected = connected,
            )
        }
    }
}
