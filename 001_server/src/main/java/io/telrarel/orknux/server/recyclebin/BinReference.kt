package io.telrarel.orknux.server.recyclebin

import tools.jackson.databind.JsonNode

/**
 * Reference to an object in the live config that has to be found again at restore time,
 * held by its [id] and/or its [name].
 */
data class BinReference(val id: Long?, val name: String?) {
    /**
     * Re-resolves this reference against the live config. Returns null when [id] is null;
     * otherwise checks [id] first and falls back to [name] only when [id] misses.
     *
     * @throws RecycleBinReferenceGoneException if neither matches.
     */
    fun <T : Any> resolve(kind: String, owner: String, what: String, byId: (Long) -> T?, byName: (String) -> T?): T? {
        // A null id ends resolution here even when name is set, so a name-only reference always
        // resolves to null rather than being looked up by name.
        val target = id ?: return null
        // Name is tried only after byId returns null; a reference with a name that matches nothing
        // throws, and so does one with no name at all once its id misses.
        return byId(target) ?: name?.let(byName) ?: throw RecycleBinReferenceGoneException(kind, owner, what, name)
    }

    /**
     * Both readers yield a reference with null fields when the node lacks them, which resolve then
     * treats as nothing to restore.
     */
    companion object {
        /** Reads the reference out of [held]'s `{field}Id`/`{field}Name` fields. */
        fun at(held: JsonNode, field: String): BinReference =
            BinReference(id = held.longAt("${field}Id"), name = held.textAt("${field}Name"))

        /** Reads the reference out of [held]'s `id`/`name` fields. */
        fun of(held: JsonNode): BinReference =
            BinReference(id = held.longAt("id"), name = held.textAt("name"))
    }
}

/** Reads this node's string field [name], or null if the field is absent or isn't a string. */
fun JsonNode.textAt(name: String): String? = path(name).takeIf { it.isString }?.stringValue()

/** Reads this node's numeric field [name], or null if the field is absent or isn't a number. */
fun JsonNode.longAt(name: String): Long? = path(name).takeIf { it.isNumber }?.asLong()

/** Reads this node's boolean field [name], or null if the field is absent or isn't a boolean. */
fun JsonNode.flagAt(name: String): Boolean? = path(name).takeIf { it.isBoolean }?.asBoolean()

/**
 * Reads the [name] field as an enum [E] by constant name. Null when the field is absent or isn't a string,
 * and also when its value names no constant of [E]; nothing is thrown for an unrecognized value.
 */
inline fun <reified E : Enum<E>> JsonNode.enumAt(name: String): E? {
    // Matching is exact and case-sensitive, so "active" does not resolve to a constant named
    // ACTIVE.
    val raw = textAt(name) ?: return null
    return enumValues<E>().firstOrNull { it.name == raw }
}
