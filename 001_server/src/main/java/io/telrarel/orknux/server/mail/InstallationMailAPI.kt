package io.telrarel.orknux.server.mail

import io.telrarel.orknux.connector.connection.MailDelivery
import io.telrarel.orknux.connector.connection.MailMessage
import io.telrarel.orknux.connector.connection.getDefaultPort
import io.telrarel.orknux.server.security.WorkspaceAccess
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.EmailInvalidException
import io.telrarel.orknux.server.user.UserAPI
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller

/**
 * The installation mail GraphQL API: the admin-only mail panel.
 *
 * What the panel shows is the stored mail server, or else the environment's one that the
 * [InstallationMail] port reports, so it matches what a test mail will be sent through.
 */
@Controller
internal class InstallationMailAPI(
    private val mail: InstallationMail,
    private val settings: InstallationMailSettings,
    private val environment: InstallationMailProperties,
    private val users: AppUserRepository,
    private val access: WorkspaceAccess,
    private val auditRecorder: WorkspaceAuditRecorder,
) {
    /** What the installation's mail server is — and where it came from. Administrators only. */
    @QueryMapping
    fun installationMail(): InstallationMailView {
        access.requireAdmin()

        return view()
    }

    /**
     * Keep [input] as the installation's mail server and record the change in the audit; the
     * password is never part of a later answer, only whether one is held. Administrators only.
     */
    @MutationMapping
    fun setInstallationMail(@Argument input: InstallationMailInput): InstallationMailView {
        access.requireAdmin()
        // The mutation records the change against the signed-in name, or "system" when no
        // authentication is present.
        val held = settings.set(input, caller())

        auditRecorder.record(
            workspaceId = null,
            category = WorkspaceAuditCategory.INTEGRATION,
            message = "Installation mail server set to ${held.host}:${held.port ?: getDefaultPort(held.security)}",
        )

        return view()
    }

    /** Forget the stored mail server, returning to the environment's. Administrators only. */
    @MutationMapping
    fun clearInstallationMail(): InstallationMailView {
        access.requireAdmin()

        // Clearing with nothing stored leaves no audit line, so repeated clears do not flood the
        // audit.
        if (settings.clear()) auditRecorder.record(
            workspaceId = null,
            category = WorkspaceAuditCategory.INTEGRATION,
            message = "Installation mail server cleared",
        )

        return view()
    }

    /**
     * Send a test message through the installation's mail server and report whether it went out.
     * [to] defaults to the signed-in administrator's own mail. Administrators only.
     */
    @MutationMapping
    fun sendInstallationTestMail(@Argument to: String?): InstallationMailTestView {
        access.requireAdmin()
        val caller = caller()

        // An explicit recipient that is blank after trimming falls back to the caller's stored
        // mail, as if none had been given; a blank stored mail counts as none too.
        val recipient = to?.trim()?.ifEmpty { null }
            ?: users.findByUsername(caller)?.email?.trim()?.ifEmpty { null }

        // Anything short of an address's shape would send a mail into the installation's mail
        // server for nothing.
        if (recipient == null) throw InstallationMailRecipientMissingException()
        // 320 is the cap on an address's length; longer input is refused before the pattern is
        // tried on it.
        if (recipient.length > 320 || !UserAPI.EMAIL.matches(recipient)) {
            throw EmailInvalidException(recipient)
        }

        val delivery = this.mail.send(
            MailMessage(
                to = listOf(recipient),
                subject = "Orknux test mail",
                body = "This is a test mail from Orknux, sent by $caller from Admin Settings -> Mail. " +
                    "It arrived, so the installation's mail server works.",
            )
        )

        // The match over MailDelivery has no else branch, so a new delivery kind fails to compile
        // until it is handled here.
        val result = when (delivery) {
            is MailDelivery.Sent -> InstallationMailTestView(true, recipient, "Sent to $recipient")
            is MailDelivery.NotPossible -> InstallationMailTestView(false, recipient, delivery.reason)
            is MailDelivery.Refused -> InstallationMailTestView(false, recipient, delivery.reason)
        }

        // The refusal reason comes from the mail server and has no bound, so the line is cut to
        // AUDIT_LENGTH characters.
        val line = if (result.sent) "Test mail sent to $recipient" else "Test mail to $recipient refused: ${result.message}"
        auditRecorder.record(
            workspaceId = null,
            category = WorkspaceAuditCategory.INTEGRATION,
            message = line.take(AUDIT_LENGTH),
        )

        // A failed send is returned as a view with sent false rather than thrown, so the panel can
        // show the reason.
        return result
    }

    private fun view(): InstallationMailView {
        // A stored server always wins over the environment's, matching the order in which a mail
        // is sent.
        settings.stored()?.let { stored ->
            return InstallationMailView(
                source = InstallationMailSource.STORED,
                host = stored.host,
                port = stored.port,
                username = stored.username,
                from = stored.from,
                security = stored.security,
                passwordSet = stored.username != null && !stored.password.isNullOrBlank(),
                updatedBy = stored.lastModifiedBy,
                updatedAt = stored.lastModifiedAt.toString(),
            )
        }

        // The environment's settings are shown only when the port reports an environment server,
        // so a partly configured environment reads as no mail server at all.
        if (mail.environment() == null) return InstallationMailView(InstallationMailSource.NONE)

        val username = environment.username.trim().ifEmpty { null }
        return InstallationMailView(
            source = InstallationMailSource.ENVIRONMENT,
            host = environment.host.trim(),
            port = environment.port,
            username = username,
            from = environment.from.trim(),
            security = environment.security,
            passwordSet = username != null && environment.password.isNotBlank(),
        )
    }

    private companion object {
        /** The most of a test mail's outcome that goes into one audit line. */
        const val AUDIT_LENGTH = 500
    }

    private fun caller(): String = SecurityContextHolder.getContext().authentication?.name ?: "system"
}
