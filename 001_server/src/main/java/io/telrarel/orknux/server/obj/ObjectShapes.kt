package io.telrarel.orknux.server.obj

import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode

/**
 * Checks JSON against an object's shape: every property present with a value of its kind, objects
 * referred to and inline shapes checked in turn. Answers what is wrong, empty when nothing is.
 */
@Component
class ObjectShapes(private val objects: WorkflowObjectRepository) {
    fun problems(objectId: Long, json: JsonNode?): List<String> {
        // A missing object is reported as a problem rather than thrown.
        val shape = objects.findByIdOrNull(objectId) ?: return listOf("object #$objectId is gone")
        // The object's own id starts the seen set, so a property referring back to it is not
        // followed.
        return problemsOf(shape.properties.map { Field(it.name, it.kind, it.refObjectId, it.elementKind, it.inline()) }, json, "", setOf(objectId))
    }

    private data class Field(val name: String, val kind: PropertyKind, val ref: Long?, val element: PropertyKind?, val inline: List<InlineProperty>?)

    private fun problemsOf(fields: List<Field>, json: JsonNode?, at: String, seen: Set<Long>): List<String> {
        /**
         * At the top level, where the path is empty, the message says "the value".
         */
        if (json == null || !json.isObject) return listOf("${at.ifEmpty { "the value" }} is not an object")
        return fields.flatMap { field ->
            val path = if (at.isEmpty()) field.name else "$at.${field.name}"
            val value = json.get(field.name)
            // A JSON null counts as missing, and keys the shape does not name are never checked.
            if (value == null || value.isNull) listOf("$path is missing") else valueProblems(field, value, path, seen)
        }
    }

    private fun valueProblems(field: Field, value: JsonNode, path: String, seen: Set<Long>): List<String> = when (field.kind) {
        PropertyKind.STRING -> if (value.isString) emptyList() else listOf("$path is not text")
        PropertyKind.NUMBER -> if (value.isNumber) emptyList() else listOf("$path is not a number")
        PropertyKind.BOOLEAN -> if (value.isBoolean) emptyList() else listOf("$path is not true or false")
        PropertyKind.OBJECT -> nested(field, value, path, seen)
        // With no element kind, any items pass. Paths index items, as in "tags[2]".
        PropertyKind.ARRAY -> if (!value.isArray) listOf("$path is not a list") else {
            val element = field.element
            if (element == null) emptyList() else value.values().withIndex().flatMap { (i, item) ->
                valueProblems(Field(field.name, element, field.ref, null, field.inline), item, "$path[$i]", seen)
            }
        }
    }

    private fun nested(field: Field, value: JsonNode, path: String, seen: Set<Long>): List<String> {
        // An inline shape takes precedence over a reference.
        field.inline?.takeIf { it.isNotEmpty() }?.let { inline ->
            return problemsOf(inline.map { Field(it.name, it.kind, it.refObjectId, it.elementKind, it.properties) }, value, path, seen)
        }
        // With neither an inline shape nor a reference, any JSON object passes.
        val ref = field.ref ?: return if (value.isObject) emptyList() else listOf("$path is not an object")
        // A shape that refers back to itself is checked once.
        if (ref in seen) return if (value.isObject) emptyList() else listOf("$path is not an object")
        val shape = objects.findByIdOrNull(ref) ?: return listOf("$path refers to object #$ref, which is gone")
        // Seen grows along each branch only, so two sibling properties referring to one object are
        // both checked in full.
        return problemsOf(shape.properties.map { Field(it.name, it.kind, it.refObjectId, it.elementKind, it.inline()) }, value, path, seen + ref)
    }
}
