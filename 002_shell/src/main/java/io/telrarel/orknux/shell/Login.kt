package io.telrarel.orknux.shell

/**
 * `orknux login` and `orknux logout`.
 *
 * Signing in goes through a pairing link, an access token given with `--token`, or a username and
 * password, which are asked for when `--username`/`--password` were not given.
 */
class Login(private val store: ConfigStore, private val prompter: Prompter) {

    /** Asks for a server or a pairing link until one is given; `null` when the user left without one. */
    private fun askServer(before: String?): String? {
        while (true) {
            val said = prompter.ask("Orknux server, or a pairing link from Orknux (Preferences › Connected clients)", before)
                ?.let { pasted(it) }
                ?: return null.also { prompter.say("Not signed in.") }
            if (said.isNotBlank()) return said
            prompter.say("Type or paste the address of your Orknux server, or press Ctrl+C to leave.")
        }
    }

    /** @return the terminal now signed in, or `null` when no session was made. */
    fun login(serverArgument: String?, token: String?, username: String?, password: String?): Config? {
        val before = store.load()
        // A blank server argument counts as none, so the user is asked instead. If the user leaves
        // the prompt, nothing is signed in.
        val answer = serverArgument?.takeIf { it.isNotBlank() } ?: askServer(before.server) ?: return null

        // A pairing link, or a bare pairing code meant for the server this terminal already knows.
        val link = Pairing.parse(answer) ?: before.server?.takeIf { _ -> Pairing.isCode(answer) }?.let { it to answer.trim() }
        val server = link?.first ?: answer

        val client = OrknuxClient(server, token)
        val api = Api(client)
        // A null result means the server gave no verdict, so sign-in goes on. Only an explicit
        // refusal stops it.
        api.compatibility()?.let { (ok, answer) -> if (!ok) {
            prompter.say(answer ?: "This server does not take this version of Orknux Shell.")
            return null
        } }

        // Settings that belonged to another server are not carried over to this one.
        val sameServer = before.server?.let { OrknuxClient.normaliseServer(it) } == client.server
        // This keeps the old server and clears the next four settings, so nothing from another
        // server leaks into this session.
        val kept = if (sameServer) before else before.copy(before.server, null, null, null, null)

        // A given token overrides the pairing link. If pairing fails, sign-in falls back to the
        // password path.
        if (link != null && token == null) {
            paired(client, link.second, kept)?.let { return it }
            prompter.say("Sign in to ${client.server} instead.")
        }

        // A token takes precedence over any username or password that was given.
        if (token != null) {
            val me = api.me() ?: return null.also {
                prompter.say("The server did not accept that token.")
            }
            val who = me.str("username")
            // Cookies are cleared so that an old cookie session cannot sit alongside the new
            // token.
            val config = kept.copy(server = client.server, token = token, cookies = emptyMap(), user = who)
            store.save(config)
            prompter.say("Signed in to ${client.server} as $who with an access token.")
            return config
        }

        return continuePassword(client, username, password, kept, sameServer)
    }

    /** Asks for the sign-in method and, when there is one, signs in with a password. */
    private fun continuePassword(client: OrknuxClient, username: String?, password: String?, kept: Config, sameServer: Boolean): Config? {
        // A failed or non-ok request leaves the method unknown, and the password path is taken.
        val method = runCatching { client.get("/api/auth/method") }.getOrNull()?.takeIf { it.ok }?.json()

        when (method.str("method")) {
            "OIDC" -> {
                prompter.say("${client.server} signs in through ${method.str("displayName") ?: "single sign-on"} in a browser. " +
                    "Make an access token in Orknux (your profile, Access tokens) and run: " +
                    "orknux login ${client.server} --token orkx_...")
                return null
            }
            "NONE" -> {
                val config = kept.copy(server = client.server, token = null, cookies = emptyMap())
                store.save(config)
                prompter.say("${client.server} asks nobody to sign in.")
                return config
            }
        }

        method.str("notice")?.takeIf { it.isNotBlank() }?.let { prompter.say(it) }

        // There are at most three attempts. When both username and password were given, only one
        // attempt is made.
        repeat(3) {
            // Empty answers are asked again, and leaving the prompt gives up. The stored username
            // is offered only for the same server.
            val who = username ?: generateSequence { prompter.ask("Username", kept.user.takeIf { _ -> sameServer })?.let { pasted(it) } }.firstOrNull { it.isNotEmpty() } ?: return null
            val secret = password ?: prompter.secret("Password for $who") ?: return null

            // This is a fresh client with no token, so the cookies it collects belong only to this
            // sign-in.
            val attempt = OrknuxClient(client.server)
            val reply = attempt.post(
                "/api/session",
                Json.obj().put("username", who).put("password", secret),
            )
            if (reply.ok) {
                val name = runCatching { reply.json().str("username") }.getOrNull() ?: who
                val config = kept.copy(server = client.server, token = null, cookies = attempt.cookies, user = name)
                // This check runs before saving, so a session with no cookies is never stored.
                if (attempt.cookies.isEmpty()) {
                    prompter.say("The server signed you in but set no session cookie, so there is nothing to keep.")
                    return null
                }
                store.save(config)
                prompter.say("Signed in to ${client.server} as $name.")
                return config
            }
            // Only a 401 is retried. Any other failure ends the sign-in at once.
            if (reply.status != 401) {
                prompter.say("Sign-in failed: ${OrknuxClient.refusalOf(reply.status, reply.body)}")
                return null
            }
            prompter.say("Invalid username or password.")
            if (username != null && password != null) return null
        }
        return null
    }

    /**
     * Trades a pairing code for an access token and checks what that token can reach.
     *
     * @return the terminal now signed in, or `null` when no credential was kept, for a reason the user has already been given.
     */
    private fun paired(client: OrknuxClient, code: String, kept: Config): Config? {
        val name = Pairing.name()
        // A 400 refusal means the link itself is unusable, so the user is told to make a new one.
        val credential = try {
            Pairing.trade(client, code, name)
        } catch (refused: OrknuxException) {
            prompter.say(
                "Not paired: ${refused.message}" +
                    if (refused.status == 400) " Make a new link in Orknux: Preferences › Connected clients › Connect a client." else "",
            )
            return null
        }

        return when (val reach = Pairing.reach(client.server, credential)) {
            is Pairing.Reach.Enough -> {
                val config = kept.copy(server = client.server, token = credential, cookies = emptyMap(), user = reach.username)
                store.save(config)
                prompter.say("Connected to ${client.server}${reach.username?.let { " as $it" }.orEmpty()} with a pairing link, as \"$name\".")
                config
            }
            // The credential cannot open the Shell's chat, so nothing is saved.
            Pairing.Reach.ClientDoorsOnly -> {
                prompter.say(
                    "Paired, but ${client.server} lets a paired client through the clients' own doors only - the browser, the desktop, Claude Code and a terminal's commands - " +
                        "and the Shell's chat is not one of them on this server. " +
                        "\"$name\" is listed under Preferences › Connected clients, where it can be disconnected.",
                )
                null
            }
            is Pairing.Reach.Refused -> {
                prompter.say("Paired, but ${client.server} refused the credential: ${reach.reason}")
                null
            }
        }
    }

    /**
     * Signs out.
     *
     * A session held in cookies is ended on the server, as far as that succeeds; the token and cookies
     * are then forgotten locally.
     *
     * @return whether the terminal was signed in.
     */
    fun logout(): Boolean {
        val config = store.load()

        // Only a cookie session is ended on the server. Any failure there is ignored, so
        // forgetting the credentials locally always happens.
        if (config.server != null && config.cookies.isNotEmpty()) {
            runCatching { OrknuxClient(config.server, cookies = config.cookies).delete("/api/session") }
        }

        // The server and user are kept, so the next login can offer them again.
        store.save(config.copy(token = null, cookies = emptyMap()))
        // This reports the state from before the credentials were cleared.
        return config.signedIn
    }
}
