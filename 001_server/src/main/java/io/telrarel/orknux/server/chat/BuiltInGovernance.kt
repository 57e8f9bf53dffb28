/*
 * Defines twelve fixed governance categories, and every BuiltInTool carries exactly one of them.
 */
package io.telrarel.orknux.server.chat

enum class BuiltInGovernance {
    GRANT,
    GRANT_REACHING,
    GRANT_OPTIONAL,
    SKILL_CATALOGS,
    MEMORY_CATALOGS,
    ORKNUX_ACCESS,
    HTTP_TOOLS,
    BOX_ACCESS,
    VARIABLE_CATALOGS,
    MAY_ASK_FOR_TOOLS,
    ADMIN_WORKSPACE,
    CREATABLE_MODELS,
}
