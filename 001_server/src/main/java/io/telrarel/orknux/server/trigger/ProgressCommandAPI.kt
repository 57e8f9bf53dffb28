package io.telrarel.orknux.server.trigger

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/**
 * The progress commands offered to signed-in users, in the order of [ProgressCommands.ALL].
 */
@Controller
class ProgressCommandAPI(private val access: WorkspaceAccess) {

    @QueryMapping
    fun progressCommands(): List<ProgressCommandView> {
        // Refuses callers who are not signed in before building the list.
        access.requireSignedIn()
        // One view per entry, in the iteration order of the map.
        return ProgressCommands.ALL.map { (key, level) -> ProgressCommandView(key, level) }
    }
}
