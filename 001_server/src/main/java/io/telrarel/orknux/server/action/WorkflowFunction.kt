package io.telrarel.orknux.server.action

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
 * Code that workflows, agents and plugins call: a workspace's own ([FunctionScope.WORKSPACE]), a
 * plugin's or one built into the server. [code] is what runs (the JavaScript compiled from
 * [typescript], or the Python as written); it is called with its [params] in order and then the
 * workspace variables in [externals], and may import other TypeScript functions by name.
 */
@Entity
@Table(name = "workflow_function")
class WorkflowFunction(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long? = null,
    @Column(name = "workspace_id")
    var workspaceId: Long? = null,
    @Column(name = "plugin_id")
    var pluginId: Long? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var scope: FunctionScope = FunctionScope.WORKSPACE,
    @Column(nullable = false, length = 64)
    var name: String,
    @Column(length = 2000)
    var description: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    var language: CodeLanguage = CodeLanguage.TYPESCRIPT,
    @Column(nullable = false, columnDefinition = "text")
    var code: String,
    @Column(columnDefinition = "text")
    var typescript: String? = null,
    @Enumerated(EnumType.STRING)
    @Column(name = "return_type", nullable = false, length = 16)
    var returnType: ValueType = ValueType.NONE,
    @Column(name = "return_object_id")
    var returnObjectId: Long? = null,
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "workflow_function_param", joinColumns = [JoinColumn(name = "function_id")])
    @OrderColumn(name = "position")
    var params: MutableList<FunctionParam> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "workflow_function_external", joinColumns = [JoinColumn(name = "function_id")])
    @OrderColumn(name = "position")
    var externals: MutableList<FunctionExternal> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "workflow_function_import", joinColumns = [JoinColumn(name = "function_id")])
    @OrderColumn(name = "position")
    var imports: MutableList<ScriptImport> = mutableListOf(),
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "workflow_function_library", joinColumns = [JoinColumn(name = "function_id")])
    @OrderColumn(name = "position")
    var libraries: MutableList<ScriptLibraryImport> = mutableListOf(),
    @Column(name = "timeout_seconds")
    var timeoutSeconds: Int? = null,
    @Column(name = "last_modified_at", nullable = false)
    var lastModifiedAt: OffsetDateTime = OffsetDateTime.now(),
    @Column(name = "last_modified_by", nullable = false, length = 120)
    var lastModifiedBy: String = "system",
    /** When and by whom a plugin's function was last changed here, apart from what the plugin declares. */
    @Column(name = "edited_at")
    var editedAt: OffsetDateTime? = null,
    @Column(name = "edited_by", length = 120)
    var editedBy: String? = null,
)
