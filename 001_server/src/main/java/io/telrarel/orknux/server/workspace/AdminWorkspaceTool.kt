package io.telrarel.orknux.server.workspace

/**
 * One of the platform's own admin tools, by the [toolName] it is called with.
 */
enum class AdminWorkspaceTool(val toolName: String) {
    REPORTS("admin_reports"),

    DOCTOR("admin_doctor"),

    ROLES("admin_roles"),

    MONITORING("admin_monitoring"),

    TEMPLATES("admin_templates"),

    PLUGINS("admin_plugins"),

    AUDIT("admin_audit"),

    USERS("admin_users"),
    ;

    companion object {
        /**
         * The tools that are on by default.
         */
        val STARTS_ON: Set<AdminWorkspaceTool> =
            setOf(REPORTS, DOCTOR, MONITORING, TEMPLATES, PLUGINS)

        /**
         * Matching is exact and case-sensitive, unlike the scope lookup: "ADMIN_ROLES" or "
         * admin_roles" gives null.
         */
        fun named(name: String): AdminWorkspaceTool? = entries.firstOrNull { it.toolName == name }
    }
}
