package io.telrarel.orknux.shell

import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64

/**
 * Updates an installed Orknux Shell in place.
 *
 * The server says where the newest build for this platform lives and what it
 * hashes to; the updater asks, downloads, checks the bytes, and puts the new
 * binary in the place the old one was.
 *
 * Before anything is put in place:
 *
 *   1. the offer names this platform and is newer than what runs;
 *   2. the downloaded size is the size declared, not one byte more;
 *   3. its SHA-256 is the one declared;
 *   4. and the bytes carry an Ed25519 signature from a public key that ships
 *      in this binary (release-keys.pem, resource).
 *
 * The size and the digest come from the same server as the file, so they guard
 * against accidents such as a truncated download; only the bundled key speaks
 * for the publisher.
 *
 * On Windows the previous binary is set aside as `<binary>.old` and restored
 * if the new one cannot be moved in; [Companion.tidy] clears it later.
 */
class Updater(
    private val site: String = siteUrl(),
    private val installed: Installed? = installed(),
    // The running version; sent to the server and compared against.
    private val current: String = Version.VERSION,
    // The release keys this build trusts.
    private val keys: List<PublicKey> = releaseKeys(),
    // Whether to behave like Windows.
    private val windows: Boolean = Platform.isWindows(),
) {
    private val http = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The platform asked for, or null when this shell is not an installed build. */
    val platform: String? get() = installed?.platform

    /** Asks the server for the newest release for this platform. */
    fun latest(): Offer {
        val here = installed ?: throw OrknuxException(NOT_INSTALLED)
        val platform = here.platform ?: throw OrknuxException(NOT_INSTALLED)
        // The platform token is put into the query without encoding; it can only be one of the
        // fixed tokens installed() produces.
        val asked = "platform=$platform&current=${URLEncoder.encode(current, StandardCharsets.UTF_8)}"
        val answer = try {
            http.send(
                HttpRequest.newBuilder(URI.create("$site/api/clients/shell/latest?$asked"))
                    .header("Accept", "application/json")
                    .header("User-Agent", "OrknuxShell/$current")
                    .timeout(Duration.ofSeconds(15))
                    .GET().build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (e: IOException) {
            throw OrknuxException("Could not reach $site to look for an update: ${e.message ?: e.javaClass.simpleName}.")
        }
        // A body that is not JSON becomes null instead of an exception, so the status code still
        // decides which message the user sees.
        val body = runCatching { Json.parse(answer.body()) }.getOrNull()

        // A 404 that IS the contract's own answer is not an outage, and must
        // not read as one: the site is there, spoke correctly, and has no
        // shell to give.
        if (answer.statusCode() == 404) when (body?.str("error")) {
            "no-release" -> throw OrknuxException(
                "Nothing of Orknux Shell has been published on $site yet.")
            "no-platform" -> throw OrknuxException(
                "The newest release has no file for $platform.")
        }

        // A 200 whose body is not JSON is reported the same way as a failed status.
        if (answer.statusCode() != 200 || body == null) {
            val detail = body?.str("message")?.let { ": $it" } ?: "."
            throw OrknuxException("$site answered ${answer.statusCode()} when asked for an update$detail")
        }
        return offerOf(body)
    }

    /** Whether the offer is newer than the running version. */
    fun newer(offer: Offer): Boolean = Versions.compare(offer.version, current) > 0

    /**
     * Downloads and installs [offer] over the running binary, and returns
     * where it was put. Refuses — touching nothing — unless the offer is for
     * this platform and newer than what runs; refuses a download that is any
     * size but the declared one or any digest but the declared one; and
     * refuses to put in place bytes no bundled key has signed. [progress] is
     * reported as (downloaded, declared).
     */
    fun install(offer: Offer, progress: (Long, Long) -> Unit = { _, _ -> }): Path {
        val here = installed ?: throw OrknuxException(NOT_INSTALLED)
        val target = here.path ?: throw OrknuxException(NOT_INSTALLED)
        // The version check comes before any network or disk work, so an offer that is not newer
        // leaves nothing behind.
        if (!newer(offer)) throw OrknuxException(
            "Orknux Shell ${offer.version} is not newer than $current; nothing was changed.")

        val file = offer.file
        // This compares against the offered file's own platform, not what was asked for, so an
        // answer meant for another platform is refused even though the request named this one.
        if (file.platform != here.platform) throw OrknuxException(
            "The update offered is for ${file.platform}, not ${here.platform}; nothing was changed.")

        val directory = target.parent
            ?: throw OrknuxException("Cannot tell which directory $target is in.")
        // Checked up front so the user gets a readable message before anything is downloaded; the
        // move later on can still fail on its own.
        if (!Files.isWritable(directory)) throw OrknuxException(
            "$directory cannot be written to by you, so the update cannot be put there. Run the installer again, or update it the way it was installed.")

        // Next to the target, not in a temp dir: the move into place then
        // stays on one filesystem (the atomic move non-Windows promises), and
        // the verified bytes never travel twice.
        val download = directory.resolve(".${target.fileName}.download")
        try {
            fetch(file, download, progress)
            check(file, download)
            putInPlace(download, target)
        } finally {
            // The partial or rejected download is removed whether the install succeeded or not; a
            // failure to delete it does not replace the exception that is already on its way out.
            runCatching { Files.deleteIfExists(download) }
        }
        return target
    }

    // ── internals ───────────────────────────────────────────────────────────

    private fun fetch(file: OfferedFile, download: Path, progress: (Long, Long) -> Unit) {
        val answer = try {
            http.send(
                HttpRequest.newBuilder(URI.create(file.downloadUrl))
                    .header("User-Agent", "OrknuxShell/$current")
                    .timeout(Duration.ofMinutes(10))
                    .GET().build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
        } catch (e: IOException) {
            throw OrknuxException("The download failed: ${e.message ?: e.javaClass.simpleName}. Nothing was changed.")
        }
        answer.body().use { input ->
            if (answer.statusCode() != 200) throw OrknuxException(
                "The download answered ${answer.statusCode()}. Nothing was changed.")
            Files.newOutputStream(download).use { out ->
                val buffer = ByteArray(64 * 1024)
                var seen = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    seen += n
                    // A server that streams past the length it declared does
                    // not get to fill the user's disk before its digest fails.
                    if (seen > file.size) throw OrknuxException(
                        "The download is longer than the ${file.size} bytes offered. Nothing was changed.")
                    out.write(buffer, 0, n)
                    progress(seen, file.size)
                }
            }
        }
    }

    /** Sizes first (cheap), digest second, signature last. */
    private fun check(file: OfferedFile, download: Path) {
        // Checked again after the download: the streaming check only stops a file that runs long,
        // and a short file gets through it.
        val size = Files.size(download)
        if (size != file.size) throw OrknuxException(
            "The download is $size bytes, not the ${file.size} offered. Nothing was changed.")

        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(download).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Lowercase hex, 64 characters for SHA-256; the declared value is compared ignoring case,
        // so an uppercase sha256 still matches.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(file.sha256, ignoreCase = true)) throw OrknuxException(
            "The download's sha256 is not the one offered. Nothing was changed.")

        // The whole file is read into memory here; its size was already held to the declared size
        // above, so this read is bounded by that size.
        if (!verified(Files.readAllBytes(download), file.signature, keys)) throw OrknuxException(
            "The download is not signed by Orknux's release key, so it was not installed. Nothing was changed.")
    }

    /**
     * Moves [download] over [target]. Elsewhere than Windows this is one
     * atomic move; on Windows the old binary is set aside first and put back
     * if the new one cannot be moved in.
     */
    private fun putInPlace(download: Path, target: Path) {
        if (!windows) {
            // The new binary gets the old one's mode, or rwxr-xr-x when that
            // cannot be read.
            val mode = runCatching { Files.getPosixFilePermissions(target) }
                .getOrNull() ?: PosixFilePermissions.fromString("rwxr-xr-x")
            // A failure to set the mode is ignored; the move still happens and the new binary
            // keeps whatever mode it was created with.
            runCatching { Files.setPosixFilePermissions(download, mode) }
            // ATOMIC_MOVE needs the download and the target on one filesystem, which the
            // download's place next to the target gives; otherwise the move throws and the target
            // is left as it was.
            Files.move(download, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return
        }
        // Windows swaps the other way: the running binary is set aside, and an
        // aside left behind by an earlier session is cleared first.
        val aside = aside(target)
        runCatching { Files.deleteIfExists(aside) }
        // From here on the target name is empty until the next move succeeds, so every failure
        // path below must move the aside back.
        Files.move(target, aside, StandardCopyOption.REPLACE_EXISTING)
        try {
            // No REPLACE_EXISTING: the target name was just cleared, so a file found there means
            // something else took the name, and the move fails into the restore below.
            Files.move(download, target)
        } catch (e: Exception) {
            // Give the old shell back before reporting: an update that fails
            // must never leave the tool missing.
            Files.move(aside, target, StandardCopyOption.REPLACE_EXISTING)
            throw OrknuxException("The new version could not be moved into place (${e.message}). Nothing was changed.")
        }
    }

    companion object {
        /** The default update server — where binaries are published and asked after. */
        const val SITE = "https://updates.example"

        /** Why there is nothing to update, when there isn't. */
        const val NOT_INSTALLED =
            "This Orknux Shell is not an installed build (it runs from classes, or on a platform nothing is published for), so it cannot update itself."

        /** How often an unattended check may go back to the server. */
        val CHECK_EVERY: Duration = Duration.ofHours(1)

        /** ORKNUX_SHELL_UPDATE_URL points the check (and the install) at a
         *  different origin; absent or blank it is [SITE]. Trailing slashes
         *  are dropped so path joins do not double them. */
        fun siteUrl(env: Map<String, String> = System.getenv()): String =
            env["ORKNUX_SHELL_UPDATE_URL"]?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: SITE

        /** Whether automatic checks are off: the shell's own toggle, or the
         *  ORKNUX_SHELL_UPDATES environment override. */
        fun checksOff(config: Config, env: Map<String, String> = System.getenv()): Boolean {
            if (!config.updates) return true
            // An unset variable reads as "", which is not in the set, so checks stay on.
            return (env["ORKNUX_SHELL_UPDATES"] ?: "")
                .trim().lowercase() in setOf("off", "false", "0", "no")
        }

        /** Where installing [target] set the old binary aside. */
        fun aside(target: Path): Path = target.resolveSibling("${target.fileName}.old")

        /** Clears any aside a past update of the running binary left behind. */
        fun tidy(installed: Installed? = installed()) {
            // Nothing is done when this is not an installed build, and a failure to delete is
            // ignored.
            installed?.let { runCatching { Files.deleteIfExists(aside(it.path)) } }
        }

        /**
         * Which installed build this is and where its binary lives, or null
         * when it is not an installed build or that cannot be told.
         */
        fun installed(
            os: String = System.getProperty("os.name"),
            arch: String = System.getProperty("os.arch"),
            // Whether this process runs inside a native image.
            insideImage: Boolean =
                System.getProperty("org.graalvm.nativeimage.imagecode") == "runtime",
        ): Installed? = try {
            if (!insideImage) {
                // Under a plain JVM the running jar itself is the binary an
                // update has to replace — named by where this very class was
                // loaded from.
                val source = Updater::class.java.protectionDomain.codeSource?.location
                    ?: return null
                val jar = Path.of(source.toURI())
                // Under a plain JVM this is only an installed build when it runs from a real .jar
                // file; running from a classes directory gives null.
                if (!jar.fileName.toString().endsWith(".jar")) null
                else if (!Files.isRegularFile(jar)) null
                else Installed("any", jar.toRealPath())
            } else {
                // Inside an image the binary is the process's own command.
                val command = ProcessHandle.current().info().command().orElse(null)
                    ?: return null
                val x64 = arch.lowercase() in setOf("amd64", "x86_64", "x64")
                val platform = when {
                    // Only x64 is published, so any other architecture gets no platform, even on
                    // Windows or Linux.
                    !x64 -> null
                    Platform.isWindows(os) -> "windows-x64"
                    os.lowercase().startsWith("linux") -> "linux-x64"
                    // Any other system gets no platform token.
                    else -> null
                } ?: return null
                Installed(platform, Path.of(command).toRealPath())
            }
        } catch (e: Throwable) {
            null
        }

        /** The release keys bundled into this binary (release-keys.pem). A
         *  build without the resource trusts nothing. */
        fun releaseKeys(): List<PublicKey> {
            val resource = Updater::class.java.getResourceAsStream(
                "/io/telrarel/orknux/shell/release-keys.pem",
            ) ?: return emptyList()
            val text = resource.use { it.readAllBytes().toString(StandardCharsets.UTF_8) }
            return keysFrom(text)
        }

        /** Parses every PEM public key block in [pem] as an Ed25519 key. */
        fun keysFrom(pem: String): List<PublicKey> =
            Regex("-----BEGIN PUBLIC KEY-----([^-]+)-----END PUBLIC KEY-----").findAll(pem).map { match ->
                val der = Base64.getMimeDecoder().decode(match.groupValues[1].trim())
                // Every block is read as Ed25519, so a block holding another key type throws here
                // and the whole key list fails to load, not just that key.
                KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
            }.toList()

        /** Whether any of [keys] verifies [signature] over [bytes]. A
         *  signature that is not 64 bytes as base64 is refused before any key
         *  is asked. */
        fun verified(bytes: ByteArray, signature: String, keys: List<PublicKey>): Boolean {
            // Any key that cannot verify, or throws while trying, counts as a no for that key
            // only; the answer is true as soon as one bundled key accepts. With an empty key list
            // nothing is ever verified.
            val raw = runCatching { Base64.getDecoder().decode(signature.trim()) }.getOrNull()
                ?: return false
            // An Ed25519 signature is always 64 bytes, which is 88 base64 characters with padding;
            // anything else is turned away without touching a key.
            if (raw.size != 64) return false
            return keys.any { key ->
                runCatching {
                    val sig = Signature.getInstance("Ed25519")
                    sig.initVerify(key)
                    sig.update(bytes)
                    sig.verify(raw)
                }.getOrDefault(false)
            }
        }

        fun offerOf(body: JsonNode): Offer {
            val file = body["file"] ?: throw OrknuxException("The update answer names no file.")
            fun need(name: String, on: JsonNode): String =
                on.str(name) ?: throw OrknuxException("The update answer has no $name.")
            val version = need("version", body)
            val publishedAt = body.str("publishedAt")
            val changelog = body.str("changelog")
            val offered = OfferedFile(
                platform = need("platform", file),
                fileName = need("fileName", file),
                downloadUrl = need("downloadUrl", file),
                sha256 = need("sha256", file),
                size = file["size"]?.takeIf { it.isNumber }?.asLong()
                    ?: throw OrknuxException("The update answer has no size."),
                signature = need("signature", file),
            )
            // A withdrawn running version comes with the reason it was withdrawn.
            val withdrawn = body["withdrawnCurrent"]?.takeIf { it.isObject }
                ?.let { it.str("reason") ?: "no reason given" }
            return Offer(
                version = version,
                publishedAt = publishedAt,
                changelog = changelog,
                file = offered,
                withdrawnCurrent = withdrawn,
            )
        }
    }

}
