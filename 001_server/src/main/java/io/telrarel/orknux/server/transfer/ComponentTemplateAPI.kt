package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/** The whole template library, or the templates carrying a [ComponentKind], for anyone signed in. */
@Controller
class ComponentTemplateAPI(
    private val templates: ComponentTemplateService,
    private val access: WorkspaceAccess,
) {
    /**
     * Any signed-in user can read the whole library; no workspace is checked.
     */
    @QueryMapping
    fun componentTemplates(@Argument kind: ComponentKind?): List<ComponentTemplateView> {
        access.requireSignedIn()
        // A null kind returns every template. Every view is built before the filter runs.
        return templates.all().filter { kind == null || kind in it.kinds }
    }
}
