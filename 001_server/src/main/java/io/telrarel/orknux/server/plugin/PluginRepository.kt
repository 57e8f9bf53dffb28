package io.telrarel.orknux.server.plugin

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

interface PluginRepository : JpaRepository<Plugin, Long> {
    fun findAllByOrderByNameAsc(): List<Plugin>
    /**
     * Returns null when no plugin has the key.
     */
    fun findByKey(key: String): Plugin?

    /** The declared tools of every enabled plugin. */
    @Query(
        """
        select new io.telrarel.orknux.server.plugin.PluginToolDeclarations(p.id, p.key, p.name, p.declaredTools)
        from Plugin p where p.enabled = true
        order by p.key, p.id
        """,
    )
    /**
     * Ordered by key and then id, so plugins sharing a key come back in a stable order.
     */
    fun enabledToolDeclarations(): List<PluginToolDeclarations>

    /** Id, hash and enabled flag of every plugin. */
    @Query(
        """
        select new io.telrarel.orknux.server.plugin.PluginFingerprint(p.id, p.sha256, p.enabled)
        from Plugin p order by p.id
        """,
    )
    /**
     * Ordered by id so two fingerprint lists can be compared entry by entry.
     */
    fun fingerprints(): List<PluginFingerprint>

    /** The declared skills of every enabled plugin, by name. */
    @Query(
        """
        select new io.telrarel.orknux.server.plugin.PluginSkillDeclarations(p.id, p.key, p.name, p.declaredSkills)
        from Plugin p where p.enabled = true order by p.name
        """,
    )
    /**
     * Ordered by name, not key, unlike the tool declarations.
     */
    fun enabledSkillDeclarations(): List<PluginSkillDeclarations>

    /** What a plugin claims to be able to do, as plain columns rather than a parsed manifest. */
    @Query(
        """
        select new io.telrarel.orknux.server.plugin.PluginDeclared(
            p.id, p.key, p.name, p.enabled, p.declaredTools, p.declaredActions, p.declaredConnectionTypes)
        from Plugin p order by p.name
        """,
    )
    /**
     * Covers disabled plugins too, with enabled returned so callers can filter.
     */
    fun declared(): List<PluginDeclared>
}
