package io.telrarel.orknux.server.transfer

import java.time.OffsetDateTime
import org.springframework.data.repository.findByIdOrNull
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper

/**
 * The installation's template library. A template holds a file as an export writes it (of
 * integrations or of models); what it carries is read off that file whenever it is shown.
 */
@Service
class ComponentTemplateService(
    private val templates: ComponentTemplateRepository,
    private val mapper: ObjectMapper,
) {
    fun all(): List<ComponentTemplateView> = templates.findAllByOrderByNameAsc().map { view(it) }

    fun integrationTemplates(): List<ComponentTemplateView> = all().filter { it.ofIntegrations }

    fun modelTemplates(): List<ComponentTemplateView> = all().filter { it.ofModels }

    /**
     * Trims as create does, so " a " and "a" count as the same name.
     */
    fun taken(name: String): Boolean = templates.findByName(name.trim()) != null

    fun template(id: Long): ComponentTemplateView? = templates.findByIdOrNull(id)?.let { view(it) }

    /** The file a template holds; refused as missing when there is no such template. */
    fun envelopeOf(id: Long): String = templates.findByIdOrNull(id)?.content
        ?: throw IntegrationFileRefusedException("There is no template $id.")

    /** Keeps [content] under [name]; a taken name is refused unless [replace], which overwrites that template. */
    @Transactional
    fun create(name: String, description: String?, content: String, replace: Boolean): ComponentTemplateView {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw IntegrationFileRefusedException("A template needs a name.")
        // With no signed-in user, the change is recorded as made by "system".
        val by = SecurityContextHolder.getContext().authentication?.name ?: "system"
        val held = templates.findByName(trimmed)
        // A taken name is refused unless replace is set; a blank name was already refused above.
        if (held != null && !replace) throw ComponentTemplateNameTakenException(trimmed)
        val saved = templates.save(
            held?.apply {
                this.description = description
                this.content = content
                lastModifiedAt = OffsetDateTime.now()
                lastModifiedBy = by
            } ?: ComponentTemplate(name = trimmed, description = description, content = content, createdBy = by, lastModifiedBy = by),
        )
        return view(saved)
    }

    private fun view(template: ComponentTemplate): ComponentTemplateView {
        // Content that is not JSON leaves file null. The view is still built, with no components,
        // and marked unusable.
        val file = runCatching { mapper.readTree(template.content) }.getOrNull()
        // A missing format reads as "", which matches neither format.
        val format = file?.path("format")?.asString("")
        val contents = mutableListOf<TemplateComponentView>()
        // A missing key gives an empty list, and an entry without a name gives "".
        fun names(node: JsonNode?, key: String) = node?.path(key)?.values()?.map { it.path("name").asString("") }.orEmpty()
        val connections = names(file, "connections")
        val mcpServers = names(file, "mcpServers")
        val models = mutableListOf<String>()
        connections.forEach { contents += TemplateComponentView(ComponentKind.CONNECTION, it) }
        mcpServers.forEach { contents += TemplateComponentView(ComponentKind.MCP_SERVER, it) }
        file?.path("modelProviders")?.values()?.forEach { provider ->
            val providerName = provider.path("name").asString("")
            contents += TemplateComponentView(ComponentKind.MODEL_PROVIDER, providerName)
            names(provider, "models").forEach {
                // Models are listed under their provider, e.g. "p1 / m1"; in contents they carry
                // only their own name.
                models += "$providerName / $it"
                contents += TemplateComponentView(ComponentKind.MODEL, it)
            }
        }
        // Whether a template is usable depends on its format alone, not on what the file carries.
        val ofModels = format == MODELS_FILE_FORMAT
        val ofIntegrations = format == INTEGRATIONS_FILE_FORMAT
        // Templates have no depth. rootKinds leaves out MODEL, since models sit inside their
        // providers.
        return ComponentTemplateView(
            id = requireNotNull(template.id),
            name = template.name,
            description = template.description,
            formatVersion = file?.path("formatVersion")?.takeIf { it.isNumber }?.asInt(),
            producedBy = file?.path("producedBy")?.takeIf { it.isString }?.asString(),
            depth = null,
            kinds = contents.map { it.kind }.distinct(),
            rootKinds = contents.map { it.kind }.filter { it != ComponentKind.MODEL }.distinct(),
            ofModels = ofModels,
            models = models,
            ofIntegrations = ofIntegrations,
            connections = connections,
            mcpServers = mcpServers,
            componentCount = contents.size,
            contents = contents,
            usable = ofModels || ofIntegrations,
            problem = if (ofModels || ofIntegrations) null else "Its file is neither of integrations nor of models.",
            createdAt = template.createdAt,
            createdBy = template.createdBy,
            lastModifiedAt = template.lastModifiedAt,
            lastModifiedBy = template.lastModifiedBy,
        )
    }
}
