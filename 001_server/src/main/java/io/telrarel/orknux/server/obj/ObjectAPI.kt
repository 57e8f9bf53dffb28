package io.telrarel.orknux.server.obj

import io.telrarel.orknux.server.recyclebin.RecycleBin
import io.telrarel.orknux.server.revision.ComponentSnapshot
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workflow.WorkflowNodeRepository
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.repository.findByIdOrNull
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.readValue

/**
 * A workspace's objects over GraphQL: whoever sees the workspace lists them, with the installed plugins'
 * objects beside them so that a node or function can be pointed at one, and checks JSON against
 * one; whoever administers it creates them (from properties or from a JSON Schema) and deletes them.
 * An object a node, a webhook trigger or another object still uses stays.
 */
@Controller
class ObjectAPI(
    private val objects: WorkflowObjectRepository,
    private val nodes: WorkflowNodeRepository,
    private val shapes: ObjectShapes,
    @param:Value("\${orknux.objects.schema-depth:5}") private val schemaDepth: Int,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val recycleBin: RecycleBin,
) {
    @QueryMapping
    fun workspaceObjects(@Argument workspaceId: Long): List<ObjectView> {
        access.requireVisible(workspaceId)
        // Plugin objects are listed in every workspace. Sorting ignores case, so "apple" comes
        // before "Banana".
        return objects.findAll().filter { it.workspaceId == workspaceId || it.pluginId != null }.sortedBy { it.name.lowercase() }.map(::view)
    }

    /** Whether [json] has the object's shape, and what is wrong with it when it has not. */
    @QueryMapping
    fun checkObject(@Argument id: Long, @Argument json: String): ObjectValidationView {
        val shape = held(id)
        // A plugin object has no workspace, so anyone may check JSON against it.
        shape.workspaceId?.let(access::requireVisible)
        // Text that is not JSON is answered as a failed check, not raised as an error.
        val parsed = runCatching { mapper.readTree(json) }.getOrNull() ?: return ObjectValidationView(false, "The text is not JSON")
        val problems = shapes.problems(id, parsed)
        return if (problems.isEmpty()) ObjectValidationView(true, "It has the shape of ${shape.name}")
        else ObjectValidationView(false, problems.joinToString("; "))
    }

    @MutationMapping
    @Transactional
    fun createObject(@Argument input: CreateObjectInput): ObjectView {
        access.requireAdministers(input.workspaceId)
        // The name is checked before the properties, so a bad name is refused first.
        val name = nameOf(input.workspaceId, input.name)
        val made = input.properties.orEmpty().map { InlineProperty(it.name, it.kind, it.refObjectId, it.elementKind, it.description, it.properties) }
        return view(save(input.workspaceId, name, input.description, made))
    }

    /** Makes an object from a JSON Schema's properties. */
    @MutationMapping
    @Transactional
    fun importObjectSchema(@Argument workspaceId: Long, @Argument name: String, @Argument schema: String, @Argument description: String?): ObjectView {
        access.requireAdministers(workspaceId)
        val checked = nameOf(workspaceId, name)
        // The schema depth comes from orknux.objects.schema-depth and defaults to 5.
        return view(save(workspaceId, checked, description, JsonSchemaObjects.read(schema, schemaDepth)))
    }

    @MutationMapping
    @Transactional
    fun deleteObject(@Argument id: Long): Boolean {
        val shape = held(id)
        // A plugin object has no workspace and is answered as not found, so it cannot be deleted
        // here.
        val workspaceId = shape.workspaceId ?: throw ObjectNotFoundException(id)
        access.requireAdministers(workspaceId)
        // Users are nodes taking or putting out this object, plus this workspace's other objects
        // whose properties refer to it. An object referring only to itself can still be deleted.
        val users = nodes.findByObjectIdOrOutputObjectId(id, id).map { it.name } +
            objects.findByWorkspaceId(workspaceId).filter { other -> other.id != id && other.properties.any { id in it.references() } }.map { it.name }
        // A node and an object may share a name, so names are listed once.
        if (users.isNotEmpty()) throw ObjectInUseException(shape.name, users.distinct())
        // The snapshot is binned before the row is deleted.
        recycleBin.bin(shape, mapper.readValue<Map<String, Any?>>(ComponentSnapshot.of(shape, mapper)))
        objects.delete(shape)
        audit.record(workspaceId, WorkspaceAuditCategory.OBJECT, "Object ${shape.name} deleted")
        return true
    }

    private fun save(workspaceId: Long, name: String, description: String?, fields: List<InlineProperty>): WorkflowObject {
        val seen = mutableSetOf<String>()
        // Every property is checked before anything is saved, so a bad one leaves nothing
        // half-made.
        fields.forEach { field ->
            if (!NAME.matches(field.name)) throw ObjectPropertyInvalidException(field.name, "a name starts with a letter or underscore and holds letters, digits and underscores")
            if (!seen.add(field.name)) throw ObjectPropertyInvalidException(field.name, "two properties share the name")
            // References, inline ones included, must name an existing object of this same
            // workspace. A plugin object or an unknown id is refused.
            InlineShapes.references(listOf(field)).forEach { ref ->
                if (objects.findByIdOrNull(ref)?.workspaceId != workspaceId) throw ObjectPropertyInvalidException(field.name, "object #$ref is not one of this workspace's")
            }
        }
        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        val saved = objects.save(
            WorkflowObject(
                workspaceId = workspaceId, name = name, description = description?.trim()?.ifEmpty { null },
                properties = fields.map { it.asProperty() }.toMutableList(), createdBy = by, lastModifiedBy = by,
            ),
        )
        audit.record(workspaceId, WorkspaceAuditCategory.OBJECT, "Object $name created")
        return saved
    }

    /** Makes an object from the recycle bin again, under its own name when that is free. */
    @Transactional
    fun recreate(workspaceId: Long, held: JsonNode): ObjectView {
        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        // The bin's name is checked like a new one, so a taken or unfit name is refused. The
        // snapshot then fills in the rest.
        val shape = WorkflowObject(workspaceId = workspaceId, name = nameOf(workspaceId, held.path("name").asString()), createdBy = by, lastModifiedBy = by)
        ComponentSnapshot.restore(shape, held.toString(), mapper)
        return view(objects.save(shape))
    }

    private fun nameOf(workspaceId: Long, asked: String): String {
        val name = asked.trim()
        // An empty name and a malformed one are refused with different exceptions.
        if (name.isEmpty()) throw ObjectNameInvalidException()
        if (!NAME.matches(name)) throw ObjectNameInvalidException(name)
        // Names match exactly, so "Order" and "order" are different objects.
        if (objects.findByWorkspaceIdAndName(workspaceId, name) != null) throw ObjectNameTakenException(name)
        return name
    }

    private fun held(id: Long) = objects.findByIdOrNull(id) ?: throw ObjectNotFoundException(id)

    private fun view(shape: WorkflowObject) = ObjectView(
        id = requireNotNull(shape.id),
        workspaceId = shape.workspaceId,
        pluginId = shape.pluginId,
        name = shape.name,
        description = shape.description,
        properties = shape.properties.map(::ObjectPropertyView),
        propertyCount = shape.properties.size,
        createdAt = shape.createdAt.toString(),
        createdBy = shape.createdBy,
        lastModifiedAt = shape.lastModifiedAt.toString(),
        lastModifiedBy = shape.lastModifiedBy,
    )

    private companion object {
        // For example "_order2" passes, while "2order" and "order-id" do not.
        val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")
    }
}
