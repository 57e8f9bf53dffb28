package io.telrarel.orknux.server.logging

import io.telrarel.orknux.server.attachment.InstallationSettings
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import jakarta.annotation.PreDestroy
import java.time.OffsetDateTime
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.logging.LogLevel
import org.springframework.boot.logging.LoggingSystem
import org.springframework.context.event.EventListener
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * The log levels an administrator sets while the server runs, kept in the installation's settings
 * so they outlive a restart. The root may go below INFO only for a while: it goes back to the
 * configuration's level after the root revert minutes.
 */
@Controller
class LogLevelAPI(
    private val access: WorkspaceAccess,
    private val settings: InstallationSettings,
    private val audit: WorkspaceAuditRecorder,
) {
    private val log = LoggerFactory.getLogger(javaClass)

    private val logging: LoggingSystem = LoggingSystem.get(javaClass.classLoader)

    /** The level each changed logger had in the configuration, before it was first changed here. */
    private val defaults: MutableMap<String, LogLevel?> = Collections.synchronizedMap(HashMap())

    /** When the root goes back to its configured level, while it is below INFO. */
    @Volatile
    private var rootRevertsAt: OffsetDateTime? = null

    private var rootRevert: ScheduledFuture<*>? = null

    private val reverter = Executors.newSingleThreadScheduledExecutor { Thread(it, "log-root-revert").apply { isDaemon = true } }

    /** Applies the levels kept in the settings once the server is up. */
    @EventListener(ApplicationReadyEvent::class)
    fun restore() {
        // A stored level that LogLevel does not name fails valueOf and is only logged, so one bad
        // entry does not stop the rest.
        settings.logLevels().forEach { (name, level) ->
            runCatching { apply(name, LogLevel.valueOf(level)) }.onFailure { log.warn("The kept level {} of {} was not applied", level, name) }
        }
    }

    @PreDestroy
    fun stop() {
        reverter.shutdownNow()
    }

    @QueryMapping
    fun logLevels(): LogLevelsView {
        access.requireAdmin()
        return view()
    }

    /** Sets logger [name] to [level]; a null [level] makes it inherit its parent's, which the root can't. */
    @MutationMapping
    fun setLogLevel(@Argument name: String, @Argument level: LogLevel?): LogLevelsView {
        access.requireAdmin()
        val logger = named(name)
        // The root has no parent, so a null level for it is refused before anything changes.
        if (logger == ROOT && level == null) throw RootLogLevelInheritException()
        apply(logger, level)
        // Only a non-null level below INFO, TRACE or DEBUG, is temporary. The kept entry is
        // cleared so that a restart starts from the configured level.
        if (logger == ROOT && level != null && level < LogLevel.INFO) {
            // Below INFO the root is not kept across a restart: it goes back after the revert minutes.
            settings.setLogLevel(logger, null, actor())
            revertRootLater()
        } else {
            // Setting the root to INFO or above cancels any pending revert, so the revert cannot
            // later undo this choice.
            if (logger == ROOT) cancelRootRevert()
            // A null level is kept as INHERIT, which differs from having no entry at all; only
            // clearLogLevel removes the entry.
            settings.setLogLevel(logger, level?.name ?: INHERIT, actor())
        }
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Log level of $logger set to ${level?.name ?: "inherited"}")
        return view()
    }

    /** Puts logger [name] back to the configuration's level and forgets what was set here. */
    @MutationMapping
    fun clearLogLevel(@Argument name: String): LogLevelsView {
        access.requireAdmin()
        val logger = named(name)
        // Only loggers changed since startup have a remembered default. Any other logger keeps its
        // current level.
        revertToConfigured(logger)
        if (logger == ROOT) cancelRootRevert()
        settings.setLogLevel(logger, null, actor())
        audit.record(null, WorkspaceAuditCategory.WORKSPACE, "Log level of $logger back to the configuration's")
        return view()
    }

    @MutationMapping
    fun setLogRootRevertMinutes(@Argument minutes: Int): LogLevelsView {
        access.requireAdmin()
        settings.setLogRootRevertMinutes(minutes, actor())
        return view()
    }

    private fun apply(name: String, level: LogLevel?) {
        val current = logging.getLoggerConfiguration(name)
        // The level is remembered only at the first change, so a revert returns to the
        // configuration's level, not to an earlier change. A null configured level is remembered
        // too, and containsKey tells it apart from no entry.
        if (!defaults.containsKey(name)) defaults[name] = current?.configuredLevel
        logging.setLogLevel(name, level)
    }

    private fun revertToConfigured(name: String) {
        if (defaults.containsKey(name)) logging.setLogLevel(name, defaults[name])
    }

    private fun revertRootLater() {
        // Lowering the root again restarts the countdown. With 30 minutes, DEBUG at 10:00 and then
        // TRACE at 10:20 reverts at 10:50.
        cancelRootRevert()
        val minutes = rootRevertMinutes().toLong()
        rootRevertsAt = OffsetDateTime.now().plusMinutes(minutes)
        // This runs on the reverter thread; rootRevertsAt is volatile so that view reads the
        // cleared value.
        rootRevert = reverter.schedule({
            revertToConfigured(ROOT)
            rootRevertsAt = null
        }, minutes, TimeUnit.MINUTES)
    }

    private fun cancelRootRevert() {
        // cancel(false) lets a revert already under way finish rather than interrupting it.
        rootRevert?.cancel(false)
        rootRevert = null
        rootRevertsAt = null
    }

    private fun rootRevertMinutes(): Int = settings.logRootRevertMinutes() ?: DEFAULT_ROOT_REVERT_MINUTES

    private fun view(): LogLevelsView {
        val kept = settings.logLevels()
        // Root comes first, then kept, changed and configured loggers. distinct keeps the first
        // occurrence of each name.
        val shown = (listOf(ROOT) + kept.keys + defaults.keys + logging.loggerConfigurations.filter { it.configuredLevel != null }.map { it.name }).distinct()
        return LogLevelsView(
            loggers = shown.map { name ->
                val configuration = logging.getLoggerConfiguration(name)
                LoggerLevelView(
                    name = name,
                    level = kept[name]?.takeIf { it != INHERIT } ?: configuration?.configuredLevel?.name,
                    configuredLevel = configuration?.configuredLevel?.name,
                    effectiveLevel = (configuration?.effectiveLevel ?: LogLevel.INFO).name,
                    defaultLevel = if (defaults.containsKey(name)) defaults[name]?.name else configuration?.configuredLevel?.name,
                    revertsAt = if (name == ROOT) rootRevertsAt?.toString() else null,
                )
            },
            suggestions = SUGGESTIONS.filter { it !in shown },
            levels = logging.supportedLogLevels.map { it.name },
            rootRevertMinutes = rootRevertMinutes(),
            rootRevertMinutesConfigured = DEFAULT_ROOT_REVERT_MINUTES,
            followSeconds = settings.logFollowSeconds() ?: DEFAULT_LOG_FOLLOW_SECONDS,
            followSecondsConfigured = DEFAULT_LOG_FOLLOW_SECONDS,
        )
    }

    private fun named(name: String): String {
        val trimmed = name.trim()
        // "root" in any letter case maps to the logging system's root name.
        if (trimmed.equals(ROOT, ignoreCase = true)) return ROOT
        if (!LOGGER_NAME.matches(trimmed)) throw LoggerNameInvalidException(name)
        return trimmed
    }

    private fun actor(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"

    private companion object {
        const val ROOT = LoggingSystem.ROOT_LOGGER_NAME
        const val INHERIT = "INHERIT"
        /**
         * Letters, digits, dots, '$' and '_', from 1 to 100 characters; any other name is refused.
         */
        val LOGGER_NAME = Regex("[A-Za-z0-9.\$_]{1,100}")
        val SUGGESTIONS = listOf("io.telrarel.orknux", "org.springframework.web", "org.springframework.security", "org.hibernate.SQL", "org.flywaydb")
    }
}
