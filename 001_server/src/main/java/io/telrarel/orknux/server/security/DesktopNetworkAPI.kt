package io.telrarel.orknux.server.security

import io.telrarel.orknux.server.user.AppUser
import io.telrarel.orknux.server.user.AppUserRepository
import io.telrarel.orknux.server.user.PasswordTooShortException
import io.telrarel.orknux.server.user.UserType
import io.telrarel.orknux.server.workspace.WorkspaceAuditCategory
import io.telrarel.orknux.server.workspace.WorkspaceAuditRecorder
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.ExitCodeGenerator
import org.springframework.boot.SpringApplication
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.core.env.Environment
import org.springframework.graphql.data.method.annotation.Argument
import org.springframework.graphql.data.method.annotation.MutationMapping
import org.springframework.graphql.data.method.annotation.QueryMapping
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Controller
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.node.ObjectNode

/**
 * Opening the desktop app to the network.
 *
 * The choice is kept in a file in the data folder and only takes effect when the app starts
 * again. Opening to the network names the account it opens with, and asks for its password.
 */
@Controller
class DesktopNetworkAPI(
    @Value("\${orknux.security.desktop:false}") private val desktop: Boolean,
    @Value("\${ORKNUX_DATA:}") private val data: String,
    @Value("\${orknux.update.launched:false}") private val launched: Boolean,
    private val properties: SecurityProperties,
    private val desktopMode: DesktopMode,
    private val access: WorkspaceAccess,
    private val users: AppUserRepository,
    private val roles: RoleRepository,
    private val encoder: PasswordEncoder,
    private val audit: WorkspaceAuditRecorder,
    private val mapper: ObjectMapper,
    private val environment: Environment,
    private val context: ConfigurableApplicationContext
) {
    @QueryMapping
    fun desktopNetwork(): DesktopNetworkView? {
        // Outside the desktop app the query answers null rather than failing, and admin rights are
        // checked only after that.
        if (!available()) return null
        access.requireAdmin()
        return view()
    }

    @MutationMapping
    @Transactional
    fun setDesktopNetwork(
        @Argument mode: DesktopNetworkMode,
        @Argument password: String?
    ): DesktopNetworkView {
        if (!available()) throw DesktopNetworkUnavailableException()
        access.requireAdmin()
        val account = accountName()
        // The password is checked and the account prepared before the file is written, so a short
        // password leaves the stored choice unchanged.
        if (mode == DesktopNetworkMode.EXPOSED) {
            val given = password.orEmpty()
            // Null and empty count as zero characters, so EXPOSED always needs at least twelve.
            if (given.length < 12) {
                throw PasswordTooShortException(12)
            }
            signsInAs(account, given)
        }
        write(mode, account)
        audit.record(
            null,
            WorkspaceAuditCategory.WORKSPACE,
            if (mode == DesktopNetworkMode.EXPOSED)
                "The desktop app was opened to the network; $account signs in"
            else
                "The desktop app was closed to the network; only this computer reaches it"
        )
        // The view is built after writing, so restartRequired compares the running mode with the
        // newly saved choice.
        val answer = view()
        // A launched app restarts itself so that the chosen setting takes effect.
        if (answer.restartRequired && launched) restartSoon()
        return answer
    }

    /**
     * Both the desktop flag and a data folder are needed, since the setting lives in a file there.
     */
    private fun available(): Boolean = desktop && data.isNotBlank()

    private fun file(): Path = Path.of(data).resolve(FILE)

    /**
     * The running mode is inferred from the authentication method: no authentication means LOCAL.
     */
    private fun running(): DesktopNetworkMode =
        if (properties.authMethod == AuthMethod.NONE) DesktopNetworkMode.LOCAL
        else DesktopNetworkMode.EXPOSED

    /**
     * A missing, unreadable or malformed file, or any value other than "exposed", reads as LOCAL,
     * so the safe default wins on doubt.
     */
    private fun chosen(): DesktopNetworkMode = runCatching {
        val held = mapper.readTree(Files.readString(file()))
        if (held.path("network").asString("") == "exposed") DesktopNetworkMode.EXPOSED
        else DesktopNetworkMode.LOCAL
    }.getOrDefault(DesktopNetworkMode.LOCAL)

    private fun view(): DesktopNetworkView {
        val now = running()
        val next = chosen()
        return DesktopNetworkView(
            mode = now,
            chosen = next,
            restartRequired = now != next,
            addresses = addresses(),
            account = accountName(),
            restarts = launched
        )
    }

    /** The account the desktop app opens with: the server's own name, lower-cased and stripped
     * to safe characters, or "admin" when nothing is left. */
    private fun accountName(): String =
        desktopMode.person.lowercase().replace(Regex("[^a-z0-9._-]+"), "").ifEmpty { "admin" }

    /**
     * Creates the account the desktop app will sign in as, or hands an existing one of that
     * name to a known password and to the built-in administrator role.
     */
    private fun signsInAs(username: String, password: String) {
        // Looked up before anything is saved, so a missing administrator role fails the call
        // without touching the account or the file.
        val administrators = roles.findByBuiltinTrue().firstOrNull { it.administers }
            ?: error("There is no built-in administrator role to give $username")
        val held = users.findByUsername(username)
        if (held == null) {
            users.save(AppUser(
                username = username,
                displayName = desktopMode.person,
                type = UserType.INTERNAL,
                roles = mutableSetOf(administrators),
                passwordHash = encoder.encode(password),
                source = "desktop"
            ))
        } else {
            // An existing account of that name is taken over: its password is replaced and
            // administrator is added to its roles, while other roles it holds stay.
            held.passwordHash = encoder.encode(password)
            held.roles.add(administrators)
            users.save(held)
        }
    }

    /**
     * Rewrites only the network keys, carrying over anything else in the file, and replaces
     * the file atomically.
     */
    private fun write(mode: DesktopNetworkMode, account: String) {
        val target = file()
        // A file that does not parse, or whose top level is not an object, is replaced by a fresh
        // object, dropping its old content.
        val node = (runCatching { mapper.readTree(Files.readString(target)) }
            .getOrNull() as? ObjectNode) ?: mapper.createObjectNode()
        node.put("network", if (mode == DesktopNetworkMode.EXPOSED) "exposed" else "local")
        // Closing to LOCAL leaves any earlier "account" key in place; only "network" changes.
        if (mode == DesktopNetworkMode.EXPOSED) node.put("account", account)

        // Writing to a sibling and then moving it means a reader sees the old file or the whole
        // new one, never a half-written one.
        val written = target.resolveSibling("$FILE.writing")
        Files.writeString(written, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node))
        Files.move(written, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * The site-local IPv4 addresses of the interfaces that are up, not loopback and not
     * virtual, as URLs with the server's port.
     */
    private fun addresses(): List<String> {
        // The port actually bound wins over the configured one; for example, with server.port=0
        // the random port chosen at start is reported.
        val port = environment.getProperty("local.server.port")
            ?: environment.getProperty("server.port") ?: "8080"
        // Any failure listing interfaces gives an empty list rather than failing the view.
        return runCatching {
            NetworkInterface.networkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { it.inetAddresses().toList() }
                .filterIsInstance<Inet4Address>()
                .filter { it.isSiteLocalAddress }
                .map { "http://${it.hostAddress}:$port" }
                .distinct().sorted()
        }.getOrElse { emptyList() }
    }

    // Exit code 75 asks the launcher to start the app again.
    private fun restartSoon() {
        // A non-daemon thread keeps the JVM alive through the sleep, so the restart is not lost if
        // other threads finish first.
        Thread.ofPlatform().name("orknux-desktop-network").daemon(false).start {
            Thread.sleep(ANSWER_FIRST_MS)
            log.info("Restarting so the desktop app applies the network setting")
            // Spring is given the chance to close cleanly, but exitProcess still ends the process
            // with 75 even if that shutdown throws.
            runCatching { SpringApplication.exit(context, ExitCodeGenerator { 75 }) }
            exitProcess(75)
        }
    }

    companion object {
        /** Gives the reply time to reach the client before the restart. */
        private const val ANSWER_FIRST_MS = 1500L

        const val FILE = "desktop.json"

        private val log = LoggerFactory.getLogger(DesktopNetworkAPI::class.java)
    }
}
