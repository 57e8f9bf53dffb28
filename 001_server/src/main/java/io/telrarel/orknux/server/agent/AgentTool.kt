package io.telrarel.orknux.server.agent

import io.telrarel.orknux.server.action.CodeLanguage
import io.telrarel.orknux.server.action.FunctionParam
import io.telrarel.orknux.server.action.ScriptImport
import jakarta.persistence.CollectionTable
import jakarta.persistence.Column
import jakarta.persistence.ElementCollection
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table
import java.time.OffsetDateTime
import org.hibernate.annotations.Fetch
import org.hibernate.annotations.FetchMode

/**
 * A workspace's own tool: code an agent calls by name with the parameters it declares. The
 * [inputSchema] is what the model is shown; the code runs in the script runner, handed the
 * declared parameters and then the workspace variables in [externals].
 */
@Entity
@Table(name = "agent_tool")
class AgentTool(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id", nullable = false)
    val workspaceId: Long,
    @Column(nullable = false, length = 64)
    var name: String,
    @Column(length = 2000)
    var description: String? = null,
    @Column(length = 200)
    var summary: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var language: CodeLanguage = CodeLanguage.TYPESCRIPT,
    /** The JSON schema of the parameters, as the model is shown it. */
    @Column(name = "input_schema", nullable = false, columnDefinition = "text")
    var inputSchema: String,
    /** What runs: the JavaScript compiled from [typescript], or the Python as written. */
    @Column(nullable = false, columnDefinition = "text")
    var code: String,
    @Column(columnDefinition = "text")
    var typescript: String? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_tool_param", joinColumns = [JoinColumn(name = "tool_id")])
    @OrderColumn(name = "position")
    var params: MutableList<FunctionParam> = mutableListOf(),
    /** Ids of the workspace variables handed to the code after the parameters. */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_tool_external", joinColumns = [JoinColumn(name = "tool_id")])
    @OrderColumn(name = "position")
    @Column(name = "variable_id", nullable = false)
    var externals: MutableList<Long> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "agent_tool_import", joinColumns = [JoinColumn(name = "tool_id")])
    @OrderColumn(name = "position")
    var imports: MutableList<ScriptImport> = mutableListOf(),
    @Column(name = "timeout_seconds")
    var timeoutSeconds: Int? = null,
    @Column(nullable = false)
    var enabled: Boolean = true,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
)
