package io.telrarel.orknux.connector.security

import org.springframework.stereotype.Component

/**
 * Where the server keeps values encrypted by [SecretCipher]: one table and column each. Whatever
 * reads every stored secret (to mask them, or to check they still decrypt) goes through this list.
 */
@Component
class SecretColumns {

    /** One column holding encrypted values. */
    data class Column(val table: String, val column: String) {
        /**
         * Prints as table.column, e.g. model_provider.secret. A column converted by
         * [SecretConverter] but missing from this list is passed over by whatever reads every
         * stored secret.
         */
        override fun toString() = "$table.$column"
    }

    /** Every column that holds encrypted values. */
    val all: List<Column> = listOf(
        Column("tin", "token"),
        Column("installation_mail", "password"),
        Column("llm_session_prompt", "message"),
        Column("workspace_variable", "value"),
        Column("model_provider", "secret"),
        Column("connection", "secret"),
        Column("workspace_connection", "secret"),
        Column("mcp_server", "secret"),
        Column("plugin_parameter_setting", "literal"),
        Column("workspace_search", "api_key"),
    )
}
