/*
 * Builds and reads JSON models files: the export endpoint and the publish mutation both get their
 * file from modelsFile, which writes format pins and one row per provider, each row holding its
 * models. Importing reads that same shape back and checks every provider and model row before
 * storing anything. It then matches providers by name in the workspace, creates missing ones, and
 * skips models whose name already exists under their provider. Using a template loads its stored
 * envelope and passes it through importModels. Refusals travel as ModelFileRefusedException,
 * answered here with 400 for the REST export and by the resolver for GraphQL.
 */
package io.telrarel.orknux.server.transfer

import io.telrarel.orknux.connector.model.LlmModelRepository
import io.telrarel.orknux.connector.model.ModelProviderRepository
import io.telrarel.orknux.connector.model.requireKindOffered
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder

import java.nio.charset.StandardCharsets
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.Sort
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.http.ContentDisposition
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody

import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/** Exports and imports models files, and publishes and uses model templates. */
@Controller
class ModelTransferAPI(
    private val providers: ModelProviderRepository,
    private val models: LlmModelRepository,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    @param:Value("\${orknux.version:unknown}")
    private val version: String,
    private val templates: ComponentTemplateService,
) {
    /**
     * Downloads one workspace's models as a models file. Given [providers], whole providers
     * are exported and [models] is ignored; otherwise [models] narrows the export to those ids.
     */
    @Transactional
    @GetMapping("/api/workspaces/{workspaceId}/models/export")
    @ResponseBody
    fun export(
        @PathVariable workspaceId: Long,
        @RequestParam(required = false) models: String?,
        @RequestParam(required = false) providers: String?,
    ): ResponseEntity<ByteArray> {
        // Runs before any repository read, so if it throws, nothing is read, exported or audited.
        access.requireVisible(workspaceId)

        // exportIds turns "3, 5,x" into {3, 5}. An absent, blank or wholly unparsable value gives
        // null, which means no provider filter.
        val wantedProviders = exportIds(providers)
        val (file, modelCount) = modelsFile(
            workspaceId,
            exportIds(models),
            wantedProviders,
        )

        // Names come from the built file rather than the request, so requested ids that matched no
        // provider in this workspace are left out of the audit message.
        val shipped = file.path("modelProviders").values().map { it.path("name").asString("") }
        audit.record(
            workspaceId,
            WorkspaceAuditCategory.MODEL,
            when {
                // One shipped provider reads "Model provider A exported"; two read "Model
                // providers A, B exported".
                wantedProviders != null ->
                    "Model provider${if (shipped.size == 1) "" else "s"} ${shipped.joinToString()} exported"

                else -> "$modelCount model${if (modelCount == 1) "" else "s"} exported"
            },
        )

        // ContentDisposition encodes the filename for the UTF-8 charset instead of hand-quoting it
        // into the header.
        val filename = ContentDisposition.attachment()
            .filename("models.orkx.json", StandardCharsets.UTF_8)
            .build()
        // The body is the pretty-printed file; importModels reads the same JSON whether or not it
        // is indented.
        return ResponseEntity.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .header("Content-Disposition", filename.toString())
            .body(mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(file))
    }

    /** An export that finds nothing to write answers 400 with why. */
    @ExceptionHandler(ModelFileRefusedException::class)
    fun refused(refusal: RuntimeException): ResponseEntity<Map<String, String?>> =
        ResponseEntity.badRequest().body(mapOf("message" to refusal.message))

    /**
     * Returns the file with the number of models written. If wantedProviders is set, each listed
     * provider is written with all its models, even when it has none. Otherwise a provider appears
     * only if at least one of its models is chosen, and a null wanted chooses every model. Throws
     * ModelFileRefusedException when the selection yields nothing.
     */
    private fun modelsFile(
        workspaceId: Long,
        wanted: Set<Long>?,
        wantedProviders: Set<Long>? = null,
    ): Pair<ObjectNode, Int> {
        val file = mapper.createObjectNode()
        // importModels refuses a file whose format differs from this pin or whose formatVersion is
        // higher than its own.
        file.put("format", MODELS_FILE_FORMAT)
        file.put("formatVersion", MODELS_FILE_VERSION)
        file.put("producedBy", "Orknux $version")
        file.put("exportedAt", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))

        var count = 0
        var providerCount = 0
        val rows = file.putArray("modelProviders")
        // Sorting by name keeps provider order in the file stable from one export to the next.
        for (provider in providers.findByWorkspaceId(workspaceId, Sort.by("name"))) {
            if (wantedProviders != null && provider.id !in wantedProviders) continue
            // In provider mode the model-id filter is bypassed, so the models parameter has no
            // effect there. The provider's id must be set; requireNotNull throws otherwise.
            val chosen = models.findByProviderId(requireNotNull(provider.id))
                .filter { wantedProviders != null || wanted == null || it.id in wanted }
                .sortedBy { it.name }
            // Only in provider mode does a provider with no models still get a row.
            if (chosen.isEmpty() && wantedProviders == null) continue
            providerCount++
            val row = rows.addObject()
            // The flag passed is true when the provider links a secret variable or holds a
            // non-blank inline secret.
            providerNode(provider, provider.secretVariableId != null || !provider.secret.isNullOrBlank(), row)
            val modelsOf = row.putArray("models")
            for (model in chosen) modelNode(model, modelsOf.addObject())
            // count tallies models only, so it can stay 0 in provider mode while rows exist.
            count += chosen.size
        }

        // Example: providers=7 in a workspace without provider 7 yields providerCount 0 and this
        // refusal. A matching provider with no models passes, because the model count is not
        // checked in this mode.
        if (wantedProviders != null && providerCount == 0) {
            throw ModelFileRefusedException("There are no such model providers in this workspace to export.")
        }

        // Example: an empty modelIds list becomes an empty, non-null set, so the filter keeps
        // nothing and the publish is refused here.
        if (wantedProviders == null && count == 0) {
            throw ModelFileRefusedException("There are no such models in this workspace to export.")
        }
        return file to count
    }

    // ---- publishing and use ---------------------------------------------

    /**
     * Publishes one or more of the [workspaceId]'s own models as a shared model
     * template, under [name]. [replace] allows overwriting a template under a taken name.
     */
    @Transactional
    @MutationMapping
    fun publishModelTemplate(
        @Argument workspaceId: Long,
        @Argument modelIds: List<Long>,
        @Argument name: String,
        @Argument description: String?,
        @Argument replace: Boolean?,
    ): ComponentTemplateView {
        // Publishing requires an admin, and the workspace must be visible to that admin.
        access.requireAdmin()
        access.requireVisible(workspaceId)

        // Duplicate ids collapse in the set. Ids from other workspaces are never matched, because
        // only this workspace's providers are walked.
        val (file, modelCount) = modelsFile(workspaceId, modelIds.toSet())
        // Computed before create, since the name is always taken afterwards; it only chooses
        // between "replaced" and "added" in the audit message.
        val overwriting = replace == true && templates.taken(name)
        val rendered = mapper.writeValueAsString(file)

        // The entry is recorded without a workspace, since the template belongs to the shared
        // catalogue.
        val template = templates.create(name, description, rendered, replace == true)
        audit.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            "Template ${template.name} ${if (overwriting) "replaced" else "added"}, " +
                "holding $modelCount model${if (modelCount == 1) "" else "s"}",
        )
        return template
    }

    /** The catalogue's model templates. */
    @QueryMapping
    fun modelTemplates(): List<ComponentTemplateView> {
        // Listing needs only a signed-in user, not an admin.
        access.requireSignedIn()
        return templates.modelTemplates()
    }

    /** Imports one model template into the [workspaceId]. */
    @Transactional
    @MutationMapping
    fun useModelTemplate(
        @Argument workspaceId: Long,
        @Argument id: Long,
    ): ModelImportView {
        val template = templates.template(id)
        // A template of another kind gets the same refusal as an unknown id.
        if (template == null || !template.ofModels) {
            throw ModelFileRefusedException("There is no template of models $id.")
        }
        // Visibility is checked inside importModels; using a template needs no admin rights.
        return importModels(workspaceId, templates.envelopeOf(template.id))
    }

    /**
     * Imports a models file into the [workspaceId]. Providers are matched by name and
     * created when missing; models already present under their provider are skipped.
     * Created providers that still need a credential are listed back.
     */
    @Transactional
    @MutationMapping
    fun importModels(
        @Argument workspaceId: Long,
        @Argument content: String,
    ): ModelImportView {
        access.requireVisible(workspaceId)

        // Any parse failure becomes a refusal instead of a server error.
        val file = runCatching { mapper.readTree(content) }.getOrNull()
            ?: throw ModelFileRefusedException("That file could not be read as a models file.")
        if (file.path("format").asString("") != MODELS_FILE_FORMAT) {
            throw ModelFileRefusedException("That is not a models file.")
        }
        // A missing or non-numeric version reads as 0 and passes. Only versions newer than this
        // side's are refused.
        val formatVersion = file.path("formatVersion").asInt(0)
        if (formatVersion > MODELS_FILE_VERSION) {
            throw ModelFileRefusedException(
                "That file was written by a newer Orknux (models file version " +
                    "$formatVersion); this one reads up to $MODELS_FILE_VERSION.",
            )
        }

        // Every row of the file is read and checked before anything is stored, so a file
        // with one bad model is refused rather than half-imported.
        val providerRows = file.path("modelProviders").values().toList()
        // First pass, which stores nothing. A provider already present under the same name
        // replaces the file's version, so model kinds are checked against the stored provider.
        for (providerNode in providerRows) {
            val provider = read("model provider") { providerFrom(providerNode, workspaceId) }
                .let { providers.findByWorkspaceIdAndName(workspaceId, it.name) ?: it }
            for (modelNode in providerNode.path("models").values()) {
                val model = read("model of ${provider.name}") { modelFrom(modelNode, 0, provider.name) }
                // Any Throwable from the kind check is turned into a refusal, keeping its message
                // when it has one.
                try {
                    requireKindOffered(provider, model.kind)
                } catch (refusal: Throwable) {
                    throw ModelFileRefusedException(
                        refusal.message ?: "A model in that file cannot be held by its provider.",
                    )
                }
            }
        }

        // The four lists become the result: created providers, created providers flagged as
        // needing a credential, imported models, and skipped models as "provider / model".
        val importedProviders = mutableListOf<String>()
        val needsKey = mutableListOf<String>()
        val importedModels = mutableListOf<String>()
        val skipped = mutableListOf<String>()

        for (providerNode in providerRows) {
            val providerName = required(providerNode, "name", "A model provider")
            // An existing provider is reused as stored, and the file's settings for it are
            // ignored. Only newly created providers can land in needsKey.
            val provider = providers.findByWorkspaceIdAndName(workspaceId, providerName)
                ?: providers.save(providerFrom(providerNode, workspaceId)).also {
                    importedProviders += it.name
                    if (providerNode.path("credentialNeeded").asBoolean(false)) needsKey += it.name
                }

            for (modelNode in providerNode.path("models").values()) {
                val modelName = required(modelNode, "name", "A model of ${provider.name}")
                // Existing models are matched by name alone and are never updated; they are only
                // reported as skipped.
                if (models.findByProviderIdAndName(
                        requireNotNull(provider.id),
                        modelName,
                    ) != null
                ) {
                    skipped += "${provider.name} / $modelName"
                    continue
                }
                models.save(
                    modelFrom(
                        modelNode,
                        requireNotNull(provider.id),
                        provider.name,
                    ),
                )
                importedModels += "${provider.name} / $modelName"
            }
        }

        // An import in which every model was skipped and no provider was created leaves no audit
        // entry.
        if (importedModels.isNotEmpty() || importedProviders.isNotEmpty()) {
            audit.record(
                workspaceId,
                WorkspaceAuditCategory.MODEL,
                "${importedModels.size} model${if (importedModels.size == 1) "" else "s"} imported" +
                    (if (importedProviders.isEmpty()) "" else " with ${importedProviders.joinToString()}"),
            )
        }
        return ModelImportView(importedProviders, needsKey, importedModels, skipped)
    }

    /**
     * Runs one row's parse. A refusal from inside passes through unchanged; any other runtime
     * failure is wrapped with what was being read, such as "model of Main".
     */
    private fun <T> read(
        what: String,
        block: () -> T,
    ): T =
        try {
            block()
        } catch (refusal: ModelFileRefusedException) {
            throw refusal
        } catch (failure: RuntimeException) {
            throw ModelFileRefusedException("A $what in that file could not be read: ${failure.message}")
        }

    private fun exportIds(raw: String?): Set<Long>? {
        val parsed = raw
            ?.split(',')
            ?.mapNotNull { it.trim().toLongOrNull() }
            ?.toSet()
            .orEmpty()
        // Returning null instead of an empty set is what modelsFile reads as "no filter".
        return parsed.takeIf { it.isNotEmpty() }
    }
}

/** The format pin for models files. */
const val MODELS_FILE_FORMAT = "orknux-models"

/** The models file version this side writes, and the newest it reads. */
const val MODELS_FILE_VERSION = 1
