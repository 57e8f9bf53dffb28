package io.telrarel.orknux.server.integration

import io.telrarel.orknux.server.plugin.OfferedGitHubRepository

/**
 * One integration idea offered to the user, together with its install plan.
 */
data class IntegrationRecommendation(
    val icon: String?,
    val iconDark: String?,
    /** Stable catalog key identifying this integration. */
    val key: String,
    val name: String,
    val vendor: String?,
    val summary: String,
    val description: String,
    val tags: List<String>,
    val homepage: String?,
    /** Source repository of the integration. */
    val repository: String?,
    val license: String?,
    val maintainer: String?,
    val popularity: Int?,
    /** GitHub repository of the integration, if known. */
    val github: OfferedGitHubRepository?,

    // ---- What it is -----------------------------------------------
    val kind: String,
    val transport: String?,
    /** Where its commands execute. */
    val runsOn: String,
    /** A few tool names the agent would gain. */
    val sampleTools: List<String>,

    // ---- The plan --------------------------------------------------
    val effort: String,
    val minutes: Int,
    val requirements: List<String>,
    val needsAdmin: Boolean,
    /** Install steps. */
    val steps: String,
    /** Prompt that asks an agent to set this integration up. */
    val claudePrompt: String,

    /** Why this integration is suggested. */
    val reason: String?,
    /** Whether the integration is already installed. */
    val installed: Boolean,
    val tooOld: String?,
)
