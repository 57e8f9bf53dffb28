package io.telrarel.orknux.server.tuning

import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * The GraphQL edge the settings page reads tunables from and writes them to; every call needs an
 * administrator.
 */
@Controller
class TunableAPI(
    private val tunables: Tunables,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {

    /** Every tunable, in the order [Tunable] declares them. */
    @QueryMapping
    fun tunables(): List<TunableView> {
        // The check comes before anything is read, so a refused caller learns nothing of the
        // values.
        access.requireAdmin()
        return Tunable.entries.map(::view)
    }

    /**
     * Sets a tunable to [value], or back to whatever the environment asks when [value] is absent.
     *
     * A value the knob does not accept is refused with [TunableOutOfRangeException], which carries
     * the bounds.
     *
     * @param key the knob's name, as [TunableView.key] renders it.
     * @return the knob as it stands now.
     */
    @MutationMapping
    fun setTunable(@Argument key: String, @Argument value: Int?): TunableView {
        access.requireAdmin()
        // An unknown key is refused before the write, so nothing is stored under a name no tunable
        // owns.
        val tunable = Tunable.byKey(key) ?: throw TunableUnknownException(key)
        tunables.set(tunable, value, currentUser())

        // Read back after the write rather than echoing value, so a reset records the number the
        // environment now puts in force.
        val now = tunables.get(tunable)
        // The audit entry is written only after set returns, so a refused value leaves no record.
        auditRecorder.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            if (value == null) {
                "${tunable.label}: back to the configured $now ${tunable.unit.said}"
            } else {
                "${tunable.label}: set to $now ${tunable.unit.said}"
            },
        )
        return view(tunable)
    }

    /**
     * value and configured are both read live, so they differ only while an administrator's value
     * is stored.
     */
    private fun view(tunable: Tunable) = TunableView(
        key = tunable.key,
        section = tunable.section.name,
        sectionTitle = tunable.section.title,
        label = tunable.label,
        hint = tunable.hint,
        unit = tunable.unit.said,
        value = tunables.get(tunable),
        configured = tunables.configured(tunable),
        set = tunables.isSet(tunable),
        least = tunable.least,
        most = tunable.most,
        variable = tunable.variable,
    )

    /** The name a change is kept under; "system" when no one is authenticated. */
    private fun currentUser(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}
