/*
 * Serves a workspace's model providers and models over GraphQL, and parses the days that bound
 * usage reports. Resolvers addressed by id first load the provider or model through ModelService,
 * turning a missing one into this package's not-found exception, and then check access against
 * that entity's workspace. Reads need visibility and changes need administration. Changes go to
 * ModelService, and an audit entry under the MODEL category is recorded only once the service
 * returns. modelUsage reshapes per-call usage into one row per local day, with token sums and a
 * priced total.
 */
package io.telrarel.orknux.server.model

import io.telrarel.orknux.connector.model.LlmModelInput
import io.telrarel.orknux.connector.model.LlmModelView
import io.telrarel.orknux.connector.model.ModelProviderInput
import io.telrarel.orknux.connector.model.ModelProviderView
import io.telrarel.orknux.connector.model.ModelService
import io.telrarel.orknux.connector.model.ModelUsage
import io.telrarel.orknux.connector.model.usageWindow
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.usage.UsageDayView
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.Arguments
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.stereotype.Controller

/** Parses a `from`/`to` usage-reports day, wrapping a malformed day as a [UsageRangeInvalidException]. */
internal fun usageDay(said: String?, which: String): LocalDate? =
    said?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // Null, empty or all-whitespace text yields null without parsing, and the text is trimmed
        // first, so surrounding spaces are accepted.
        try {
            // Expects the ISO yyyy-MM-dd form.
            LocalDate.parse(it)
        } catch (_: Throwable) {
            // The exception carries the trimmed text and which bound it was, so a bad `from` can
            // be told apart from a bad `to`.
            throw UsageRangeInvalidException(which, it)
        }
    }

/**
 * A workspace's model providers and models over GraphQL: anyone who sees the workspace reads them,
 * those who administer it change them, and every change goes to its audit trail.
 */
@Controller
class ModelAPI(
    private val models: ModelService,
    private val access: WorkspaceAccess,
    private val audit: WorkspaceAuditRecorder,
) {

    @QueryMapping
    fun modelProviders(@Argument workspaceId: Long): List<ModelProviderView> {
        // Visibility is checked before the list is read, so an unseen workspace yields the access
        // failure and no data.
        access.requireVisible(workspaceId)
        return models.providers(workspaceId)
    }

    @QueryMapping
    fun modelProvider(@Argument id: Long): ModelProviderView {
        // The provider is loaded before the access check, so an unknown id is reported as not
        // found whatever the caller may see.
        val provider = heldProvider(id)
        access.requireVisible(provider.workspaceId)
        return provider
    }

    @QueryMapping
    fun models(@Argument workspaceId: Long): List<LlmModelView> {
        access.requireVisible(workspaceId)
        return models.models(workspaceId)
    }

    @QueryMapping
    fun model(@Argument id: Long): LlmModelView {
        val model = heldModel(id)
        access.requireVisible(model.workspaceId)
        return model
    }

    @MutationMapping
    fun createModelProvider(@Argument workspaceId: Long, @Argument input: ModelProviderInput): ModelProviderView {
        // The check uses the given workspace because nothing exists yet to take it from.
        access.requireAdministers(workspaceId)
        // The audit runs in `also`, after the service returns, so a failed create leaves no audit
        // entry, and the entry names the created provider.
        return models.createProvider(workspaceId, input).also {
            audit.record(workspaceId, WorkspaceAuditCategory.MODEL, "Model provider ${it.name} added")
        }
    }

    @MutationMapping
    fun updateModelProvider(@Argument id: Long, @Argument input: ModelProviderInput): ModelProviderView {
        // Administration is checked on the provider's current workspace, before the input is
        // applied.
        access.requireAdministers(heldProvider(id).workspaceId)
        return models.updateProvider(id, input).also {
            // Workspace and name come from the returned view, so a renamed provider is logged
            // under its new name.
            audit.record(it.workspaceId, WorkspaceAuditCategory.MODEL, "Model provider ${it.name} changed")
        }
    }

    @MutationMapping
    fun deleteModelProvider(@Argument id: Long): Boolean {
        access.requireAdministers(heldProvider(id).workspaceId)
        // The service hands back the removed view, which feeds the audit; if the service throws,
        // no entry is recorded.
        val removed = models.deleteProvider(id)
        audit.record(removed.workspaceId, WorkspaceAuditCategory.MODEL, "Model provider ${removed.name} removed")
        // Always true once removal succeeds; failure is reported only by exception.
        return true
    }

    /** Whether the provider answers; reading it changes nothing, so seeing the workspace is enough. */
    @MutationMapping
    fun checkModelProvider(@Argument id: Long): ModelProviderCheck {
        access.requireVisible(heldProvider(id).workspaceId)
        // The service's result is destructured into the reachable flag and its message.
        val (connected, message) = models.check(id)
        return ModelProviderCheck(connected, message)
    }

    /** The names of the models the provider offers, to add them by. */
    @QueryMapping
    fun discoverModels(@Argument providerId: Long): List<String> {
        access.requireVisible(heldProvider(providerId).workspaceId)
        return models.discover(providerId)
    }

    @MutationMapping
    fun createModel(@Argument workspaceId: Long, @Argument input: LlmModelInput): LlmModelView {
        access.requireAdministers(workspaceId)
        return models.createModel(workspaceId, input).also {
            audit.record(workspaceId, WorkspaceAuditCategory.MODEL, "Model ${it.name} added")
        }
    }

    @MutationMapping
    fun updateModel(@Argument id: Long, @Argument input: LlmModelInput): LlmModelView {
        access.requireAdministers(heldModel(id).workspaceId)
        return models.updateModel(id, input).also {
            audit.record(it.workspaceId, WorkspaceAuditCategory.MODEL, "Model ${it.name} changed")
        }
    }

    @MutationMapping
    fun deleteModel(@Argument id: Long): Boolean {
        access.requireAdministers(heldModel(id).workspaceId)
        val removed = models.deleteModel(id)
        audit.record(removed.workspaceId, WorkspaceAuditCategory.MODEL, "Model ${removed.name} removed")
        return true
    }

    @MutationMapping
    fun setModelEnabled(@Argument id: Long, @Argument enabled: Boolean): LlmModelView {
        access.requireAdministers(heldModel(id).workspaceId)
        return models.setEnabled(id, enabled).also {
            audit.record(it.workspaceId, WorkspaceAuditCategory.MODEL, "Model ${it.name} ${if (enabled) "enabled" else "disabled"}")
        }
    }

    @MutationMapping
    fun setModelQuotas(@Argument id: Long, @Arguments quotas: ModelQuotasArgs): LlmModelView {
        access.requireAdministers(heldModel(id).workspaceId)
        // Each quota is passed on as given, nulls included, so what a null means is left to
        // ModelService.
        return models.setQuotas(id, quotas.tokenLimit, quotas.resetInterval, quotas.requestsPerMinute, quotas.answerLimitMinutes).also {
            audit.record(it.workspaceId, WorkspaceAuditCategory.MODEL, "Quotas of model ${it.name} changed")
        }
    }

    @MutationMapping
    fun setModelThrottle(@Argument id: Long, @Arguments throttle: ModelThrottleArgs): LlmModelView {
        access.requireAdministers(heldModel(id).workspaceId)
        return models.setThrottle(id, throttle.throttleTokensPerSecond, throttle.throttleRequestsPerSecond, throttle.acceptRetryAfter).also {
            audit.record(it.workspaceId, WorkspaceAuditCategory.MODEL, "Throttle of model ${it.name} changed")
        }
    }

    /**
     * What the model's calls used, day by day over `from`..`to` (both ends included; the last
     * [USAGE_DAYS] days when not given), quiet days included.
     */
    @QueryMapping
    fun modelUsage(@Argument modelId: Long, @Argument from: String?, @Argument to: String?): List<UsageDayView> {
        // Loaded first, both to report an unknown id as not found and to learn its workspace.
        val model = heldModel(modelId)
        access.requireVisible(model.workspaceId)
        // Today and the bucketing of calls both use the server's default zone, so report days
        // follow that zone.
        val zone = ZoneId.systemDefault()
        // Both bounds are parsed before the window is worked out from them and today, so a
        // malformed day fails before any usage is read.
        val (since, until) = usageWindow(USAGE_DAYS, usageDay(from, "from"), usageDay(to, "to"), LocalDate.now(zone))
        // Keys every day from `since` through `until` in order, because associateWith keeps
        // insertion order. For example, a window of three days gives three keys, each with an
        // empty list. A `since` after `until` gives no keys, and so an empty result.
        val days = generateSequence(since) { it.plusDays(1) }.takeWhile { !it.isAfter(until) }
            .associateWith { mutableListOf<ModelUsage>() }
        // The query runs from the start of `since` to the start of the day after `until`, so the
        // whole last day is covered. Each call is filed under its local date, and a call whose
        // date has no key is dropped.
        models.usage(modelId, since.atStartOfDay(zone).toOffsetDateTime(), until.plusDays(1).atStartOfDay(zone).toOffsetDateTime())
            .forEach { call -> days[call.at.atZoneSameInstant(zone).toLocalDate()]?.add(call) }
        // Quiet days stay in with zero sums, no cost and zero calls.
        return days.map { (day, calls) ->
            val input = calls.sumOf { it.inputTokens }
            val cached = calls.sumOf { it.cachedInputTokens }
            val output = calls.sumOf { it.outputTokens }
            // Each call is priced on its own, and a null marks it unpriced. Calls priced 0.50 and
            // 0.25 give "0.75"; 1.50 and 0.50 give "2" once trailing zeros are stripped. Cost
            // stays null unless at least one call was priced.
            val costs = calls.map { models.costOf(modelId, it.inputTokens, it.outputTokens, it.cachedInputTokens, it.cacheWriteTokens) }
            UsageDayView(
                day = day.toString(),
                inputTokens = input.toDouble(),
                cachedInputTokens = cached.toDouble(),
                outputTokens = output.toDouble(),
                cost = costs.filterNotNull().takeIf { it.isNotEmpty() }?.fold(BigDecimal.ZERO, BigDecimal::add)
                    ?.stripTrailingZeros()?.toPlainString(),
                partlyUnpriced = costs.any { it == null },
                calls = calls.size,
            )
        }
    }

    /**
     * Turns the service's null into this package's not-found exception, which
     * ModelExceptionResolver maps to NOT_FOUND.
     */
    private fun heldProvider(id: Long): ModelProviderView = models.provider(id) ?: throw ModelProviderNotFoundException(id)

    private fun heldModel(id: Long): LlmModelView = models.model(id) ?: throw ModelNotFoundException(id)

    /**
     * Private, so USAGE_DAYS is seen only inside this controller.
     */
    private companion object {
        /** How many days usage covers when no `from` is given. */
        const val USAGE_DAYS = 30
    }
}
