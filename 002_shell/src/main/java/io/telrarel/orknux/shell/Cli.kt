package io.telrarel.orknux.shell

import java.io.BufferedReader
import java.io.FileDescriptor
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger
import org.jline.terminal.Terminal
import org.jline.terminal.TerminalBuilder
import org.jline.utils.InfoCmp

/**
 * Entry point. A bare `orknux` signs in (it asks for the server the first time)
 * and chats; `login` signs in with a link or a token or a username and password;
 * `logout` forgets the session; `update` installs the newest version; `-p` prints
 * an answer and leaves.
 */
object Cli {
  /** Parsed arguments. */
  data class Options(
      val command: String = "chat",
      val positional: String? = null,
      /** Sign in with an access token instead of asking for a password. */
      val token: String? = null,
      val username: String? = null,
      val passwordStdin: Boolean = false,
      /** `orknux -p "question"`: print the answer and leave. */
      val print: String? = null,
      val workspace: String? = null,
      val agent: String? = null,
      val mode: String? = null,
      val config: String? = null,
  )

  /** Parse the arguments. Every value-taking flag takes the next argument. */
  fun parse(args: Array<String>): Options {
    var o = Options()
    var i = 0
    fun value(name: String): String {
      // Advances the shared index past the flag, so the loop's own increment then skips the value;
      // a flag given last throws and run turns that into exit code 2.
      i++
      return args.getOrNull(i) ?: throw IllegalArgumentException("$name needs a value.")
    }
    while (i < args.size) {
      // Later flags overwrite earlier ones: "-p a -p b" prints b, and "login update" runs update.
      when (val a = args[i]) {
        "login", "logout", "update" -> o = o.copy(command = a)
        "-h", "--help", "help" -> o = o.copy(command = "help")
        "-V", "-v", "--version", "version" -> o = o.copy(command = "version")
        "-p", "--print" -> o = o.copy(print = value(a))
        "--token" -> o = o.copy(token = value(a))
        "--username" -> o = o.copy(username = value(a))
        "--password-stdin" -> o = o.copy(passwordStdin = true)
        "--workspace" -> o = o.copy(workspace = value(a))
        "--agent" -> o = o.copy(agent = value(a))
        "--mode" ->
            value(a).lowercase().let {
              // The value is lowercased before the check, so "--mode PLAN" is stored as "plan".
              require(it in Modes.ALL) { "--mode is one of ${Modes.ALL.joinToString()}" }
              o = o.copy(mode = it)
            }
        "--config" -> o = o.copy(config = value(a))
        else -> {
          require(!a.startsWith("-")) { "Unknown option $a. See orknux --help." }
          // Only one positional is kept; a second one is rejected rather than replacing the first.
          require(o.positional == null) { "Unexpected $a. See orknux --help." }
          o = o.copy(positional = a)
        }
      }
      i++
    }
    return o
  }

  /** Run one invocation and return the process exit code. */
  fun run(args: Array<String>): Int {
    val options =
        try {
          parse(args)
        } catch (bad: IllegalArgumentException) {
          System.err.println(bad.message)
          // Exit code 2 marks a usage error, kept apart from the 1 returned when a command is
          // refused.
          return 2
        }
    val store = ConfigStore(options.config?.let { Path.of(it) } ?: ConfigPaths.configFile())
    // Runs for every command, help and version included, before anything else.
    Updater.tidy()
    return try {
      when (options.command) {
        "help" -> {
          println(HELP)
          0
        }
        "version" -> {
          println("Orknux Shell ${Version.VERSION}")
          0
        }
        "update" -> update(store)
        "login" -> login(store, options)
        "logout" -> {
          val was =
              Login(store, PlainPrompter(stdin(), System.out)).logout()
          println(if (was) "Signed out." else "Not signed in.")
          0
        }
        // The print mode writes to plain streams; the chat owns the terminal.
        else -> if (options.print != null) printMode(store, options) else chat(store, options)
      }
    } catch (refused: OrknuxException) {
      System.err.println(refused.message)
      1
    }
  }

  /** A UTF-8 stream on the given descriptor; on Windows the given stream is kept. */
  private fun utf8(stream: java.io.PrintStream, descriptor: java.io.FileDescriptor) =
      if (Platform.isWindows()) stream
      else java.io.PrintStream(java.io.FileOutputStream(descriptor), true, StandardCharsets.UTF_8)

  private fun stdin() = BufferedReader(InputStreamReader(System.`in`, StandardCharsets.UTF_8))

  private fun login(store: ConfigStore, options: Options): Int {
    // Reads only the first line of standard input, so a password piped in with a trailing newline
    // loses the newline.
    val password = if (options.passwordStdin) stdin().readLine() else null
    val saved =
        if (System.console() != null && !options.passwordStdin)
            terminal().use { t ->
              Login(store, TerminalPrompter(t))
                  .login(options.positional, options.token, options.username, password)
            }
        else
            Login(store, PlainPrompter(stdin(), System.out))
                .login(options.positional, options.token, options.username, password)
    return if (saved != null) 0 else 1
  }

  private fun update(store: ConfigStore): Int {
    val updater = Updater()
    val offer = updater.latest()
    // Record the check and the latest version, whether or not anything is replaced;
    // a failure to save it is ignored.
    runCatching { store.update { it.copy(updateCheckedAt = System.currentTimeMillis(), updateLatest = offer.version) } }
    if (!updater.newer(offer)) {
      println("Orknux Shell ${Version.VERSION} is the newest there is.")
      return 0
    }
    // With a timestamp such as 2-part "date T time", only the part before 'T' is printed.
    println("Orknux Shell ${offer.version}${offer.publishedAt?.let { ", published ${it.substringBefore('T')}" } ?: ""}")
    offer.changelog?.lines()?.filter(String::isNotBlank)?.forEach { println("  $it") }
    // Whole megabytes, rounded down: a 1_999_999-byte file shows as 1 MB.
    println("Downloading ${offer.file.size / 1_000_000} MB…")
    val installed = updater.install(offer)
    println("Installed at $installed; its signature checked against Orknux's release key.")
    return 0
  }

  private fun printMode(store: ConfigStore, options: Options): Int {
    val config = store.load()
    if (!config.signedIn) {
      System.err.println("Not signed in. Run: orknux login")
      return 1
    }
    val api = Api(Connection.clientFor(store, config))
    // Without a console the output is likely piped or redirected, so no colour codes are written.
    val theme = Theme(config.theme, if (System.console() == null) ColourDepth.NONE else ColourDepth.detect())
    // The print mode gets fresh UTF-8 streams rather than System.out so non-ASCII answers are not
    // mangled by the platform default charset.
    return PrintMode(store, config, api, stdin(), utf8(System.out, FileDescriptor.out), utf8(System.err, FileDescriptor.err), theme)
        .run(options.print!!, options.workspace, options.agent, options.mode)
  }

  private fun chat(store: ConfigStore, options: Options): Int {
    return terminal().use { terminal ->
      var config = store.load()
      // A positional argument signs in again even when a session exists, so "orknux <link>" can
      // switch servers.
      if (!config.signedIn || options.positional != null) {
        if (!config.signedIn && config.server == null) {
          terminal.writer().println("Welcome to Orknux Shell. Which Orknux server should it connect to?")
        }
        config = Login(store, TerminalPrompter(terminal))
            .login(options.positional ?: config.server, options.token, options.username, null)
            ?: return 1
      }
      var api = Api(Connection.clientFor(store, config))
      // A restored session without a token is checked once; if it has ended, sign in again.
      if (config.token == null && api.me() == null) {
        terminal.writer().println("The session for ${config.server} has ended; sign in again.")
        config = Login(store, TerminalPrompter(terminal))
            .login(config.server, null, config.user, null)
            ?: return 1
        // The client is rebuilt because the new sign-in replaced the saved session.
        api = Api(Connection.clientFor(store, config))
      }
      // A mode given on the command line is saved, so it also applies to later chats.
      if (options.mode != null) config = store.update { it.copy(mode = options.mode) }
      Interactive(terminal, store, config, api, named = options.workspace to options.agent).run()
    }
  }

  /** The terminal type to use instead of a TERM that JLine does not know, or null to keep the real one. */
  fun terminalType(
      term: String? = System.getenv("TERM"),
      // Any failure to load the entry means the type is unusable.
      known: (String) -> Boolean = { runCatching { InfoCmp.getInfoCmp(it) }.isSuccess },
  ): String? =
      when {
        // No override when TERM is missing, or on Windows.
        term.isNullOrBlank() || Platform.isWindows() -> null
        // A TERM with no terminfo entry makes JLine fall back to a dumb terminal; "xterm-256color"
        // is substituted instead.
        known(term) -> null
        else -> "xterm-256color"
      }

  /**
   * The logger is held in a field because java.util.logging keeps loggers only weakly; a dropped
   * reference lets JLine's logger be recreated at its default level and print warnings.
   */
  private val jlineLog: Logger = Logger.getLogger("org.jline").apply { level = Level.OFF }

  /** The system terminal in UTF-8, falling back to a dumb one. */
  fun terminal(): Terminal {
    val builder =
        TerminalBuilder.builder().system(true).apply {
          // Touches the silenced JLine logger, which stays referenced so its level holds.
          jlineLog.level
          terminalType()?.let { type(it) }
        }.name("Orknux Shell")
            .encoding(StandardCharsets.UTF_8)
            .stdinEncoding(StandardCharsets.UTF_8)
            .stdoutEncoding(StandardCharsets.UTF_8)
            .stderrEncoding(StandardCharsets.UTF_8)
            .jni(true)
            .exec(true)
            .dumb(true)
    return builder.build()
  }

  val HELP =
      """
        Orknux Shell ${Version.VERSION} - Orknux in the terminal.

        Usage:
          orknux                               Chat with an agent (asks for a server and signs in the first time)
          orknux login [server]                Sign in: asks for the server, username and password
          orknux login <pairing link>          Connect with a link from Orknux (Preferences › Connected clients); orknux <link> too
              --token orkx_...                 Sign in with an access token instead
              --username NAME                  Do not ask for the username
              --password-stdin                 Read the password from standard input
          orknux logout                        Sign out, and forget the session
          orknux -p "message"                  Say one thing, print the answer, and leave
          orknux update                        Install the newest version, checked against Orknux's release key
          orknux version                       The version (--version too)

        Options for a chat:
          --workspace NAME   --agent NAME   --mode auto|ask|plan   --config FILE

        The configuration is ${ConfigPaths.configFile()}
    """.trimIndent()
}
