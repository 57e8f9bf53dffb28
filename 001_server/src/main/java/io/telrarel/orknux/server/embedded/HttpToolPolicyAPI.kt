package io.telrarel.orknux.server.embedded

import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * Reads and sets the installation's [HttpToolPolicy], the one place its view, its rule input and
 * its rule refusals are reached from; administrators only.
 */
@Controller
internal class HttpToolPolicyAPI(
    private val policy: HttpToolPolicy,
    private val access: WorkspaceAccess,
) {

    @QueryMapping
    fun httpToolPolicy(): HttpToolPolicyView {
        // The admin check comes first, so a non-administrator learns nothing of the policy.
        access.requireAdmin()
        return policy.view()
    }

    @MutationMapping
    fun setHttpToolPolicy(
        @Argument enabled: Boolean,
        @Argument kind: HttpToolPolicyKind,
        @Argument rules: List<HttpToolRuleInput>,
    ): HttpToolPolicyView {
        access.requireAdmin()
        // With no authenticated name, "system" is recorded as the one who set the policy.
        return policy.set(enabled, kind, rules, SecurityContextHolder.getContext().authentication?.name ?: "system")
    }
}
