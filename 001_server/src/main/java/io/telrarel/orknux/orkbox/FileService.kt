package io.telrarel.orknux.orkbox

import io.telrarel.orknux.orkbox.model.DirectoryListing
import io.telrarel.orknux.orkbox.model.EditRequest
import io.telrarel.orknux.orkbox.model.EditResult
import io.telrarel.orknux.orkbox.model.FileEntry
import io.telrarel.orknux.orkbox.model.MoveRequest
import io.telrarel.orknux.orkbox.model.SearchMatch
import io.telrarel.orknux.orkbox.model.SearchRequest
import io.telrarel.orknux.orkbox.model.SearchResult
import io.telrarel.orknux.orkbox.model.WriteResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.HexFormat
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

/**
 * The files of a session's workspace: listed, read, written, edited, searched, moved, deleted,
 * and taken out or put in as a tar archive. Every path is held within the workspace.
 */
class FileService internal constructor() {

    /**
     * Walks [path] (the workspace when null) to [depth] levels, at least one. A name starting with
     * a dot anywhere below [path] counts as hidden. The first [limit] entries walked are kept and
     * then sorted by path.
     */
    fun list(session: Session, path: String?, depth: Int?, glob: String?, includeHidden: Boolean, followLinks: Boolean, limit: Int): DirectoryListing {
        val root = session.ready().workspace
        val start = existing(root, path)
        if (!start.isDirectory()) throw ApiException.badRequest("not_a_directory", "$path is not a directory")
        val matcher = glob?.let { FileSystems.getDefault().getPathMatcher("glob:$it") }
        val entries = ArrayList<FileEntry>()
        var truncated = false
        val options = if (followLinks) arrayOf<java.nio.file.FileVisitOption>(java.nio.file.FileVisitOption.FOLLOW_LINKS) else emptyArray()
        Files.walk(start, (depth ?: 1).coerceAtLeast(1), *options).use { walk ->
            for (found in walk) {
                if (found == start) continue
                val relative = start.relativize(found)
                if (!includeHidden && relative.any { it.toString().startsWith(".") }) continue
                // The glob may match the path below [path] or the bare name, so *.kt finds files
                // at any depth.
                if (matcher != null && !matcher.matches(relative) && !matcher.matches(found.fileName)) continue
                // Checked after the filters, so truncated means at least one more matching entry
                // exists.
                if (entries.size >= limit) { truncated = true; break }
                entries += entry(root, found)
            }
        }
        return DirectoryListing(Paths.relative(root, start), entries.sortedBy { it.path }, truncated)
    }

    fun read(session: Session, path: String, startLine: Int?, endLine: Int?): FileContent {
        val root = session.ready().workspace
        val file = existing(root, path)
        if (!file.isRegularFile()) throw ApiException.badRequest("not_a_file", "$path is not a file")
        val bytes = Files.readAllBytes(file)
        val text = textOf(bytes)
        // Each line keeps its line end, so joining a run of lines gives that text back exactly:
        // "a\nb" gives "a\n" and "b".
        val lines = text?.let { lines(it) }
        val shown = if (lines != null && (startLine != null || endLine != null)) {
            val from = (startLine ?: 1).coerceAtLeast(1)
            val to = (endLine ?: lines.size).coerceAtMost(lines.size)
            (if (from > to) "" else lines.subList(from - 1, to).joinToString("")).toByteArray()
        } else bytes
        return FileContent(shown, text != null, bytes.size.toLong(), lines?.size, etag(bytes))
    }

    /**
     * Creates missing parent directories. Neither the path nor the workspace itself may be a
     * directory.
     */
    fun write(session: Session, path: String, content: ByteArray, mode: String?, expectedEtag: String?): WriteResult {
        val root = session.ready().workspace
        val file = Paths.inside(root, path)
        if (file == root || file.isDirectory()) throw ApiException.badRequest("not_a_file", "$path is a directory")
        // A missing file passes this check, so an etag never stops a create. A differing etag on
        // an existing file gives 412.
        if (expectedEtag != null && Files.exists(file) && etag(Files.readAllBytes(file)) != expectedEtag) {
            throw ApiException(412, "etag_mismatch", "Precondition failed", "$path has changed")
        }
        Files.createDirectories(file.parent)
        Files.write(file, content)
        mode?.let { setMode(file, it) }
        session.touch()
        session.events.add("file.written", buildJsonObject { put("path", Paths.relative(root, file)); put("size", content.size) })
        return WriteResult(Paths.relative(root, file), content.size.toLong(), etag(content))
    }

    /**
     * Applies the edits in order, each to the text the one before left. Any failing edit refuses
     * the whole request before anything is written.
     */
    fun edit(session: Session, request: EditRequest): EditResult {
        val root = session.ready().workspace
        val file = existing(root, request.path)
        if (!file.isRegularFile()) throw ApiException.badRequest("not_a_file", "${request.path} is not a file")
        var text = textOf(Files.readAllBytes(file)) ?: throw ApiException.badRequest("not_text", "${request.path} is not text")
        var replacements = 0
        for (edit in request.edits) {
            val old = edit.oldText
            if (old != null) {
                val pattern = try {
                    // Regex edits use MULTILINE, so ^ and $ match at every line.
                    if (edit.regex) Pattern.compile(old, Pattern.MULTILINE) else Pattern.compile(Pattern.quote(old))
                } catch (bad: PatternSyntaxException) {
                    throw ApiException.badRequest("invalid_regex", bad.description)
                }
                // Counted before replacing, so an ambiguous edit can be refused with its count.
                val found = pattern.matcher(text).results().count().toInt()
                if (found == 0) throw ApiException.badRequest("edit_not_found", "The text to replace is not in ${request.path}")
                if (found > 1 && !edit.replaceAll) {
                    throw ApiException.conflict("edit_ambiguous", "The text to replace is in ${request.path} $found times; give more of it or replaceAll")
                }
                // Literal edits quote the replacement so $ and \ stay as typed; regex edits may
                // refer to groups as $1.
                val replacement = if (edit.regex) edit.newText else java.util.regex.Matcher.quoteReplacement(edit.newText)
                text = if (edit.replaceAll) pattern.matcher(text).replaceAll(replacement) else pattern.matcher(text).replaceFirst(replacement)
                replacements += if (edit.replaceAll) found else 1
            } else {
                val lines = lines(text)
                val from = edit.startLine ?: throw ApiException.badRequest("invalid_edit", "An edit needs oldText or startLine")
                val to = edit.endLine ?: from
                // [from] may be one past the last line, and to = from - 1 inserts before [from]
                // without removing anything. On 3 lines, startLine 4 with endLine 3 appends. An
                // omitted endLine replaces the single line [from].
                if (from < 1 || from > lines.size + 1 || to < from - 1 || to > lines.size) {
                    throw ApiException.badRequest("invalid_range", "Lines $from to $to are not in ${request.path}, which has ${lines.size}")
                }
                // Adds a line end unless newText is empty, already ends in one, or replaces
                // through the last line of a file that has no final newline.
                val added = if (edit.newText.isEmpty() || edit.newText.endsWith("\n") || to == lines.size && !text.endsWith("\n")) edit.newText else edit.newText + "\n"
                text = lines.subList(0, from - 1).joinToString("") + added + lines.subList(to, lines.size).joinToString("")
                replacements++
            }
        }
        val bytes = text.toByteArray()
        Files.write(file, bytes)
        session.touch()
        session.events.add("file.edited", buildJsonObject { put("path", Paths.relative(root, file)); put("replacements", replacements) })
        return EditResult(Paths.relative(root, file), bytes.size.toLong(), etag(bytes), replacements)
    }

    fun stat(session: Session, path: String): FileEntry {
        val root = session.ready().workspace
        return entry(root, existing(root, path))
    }

    /**
     * A file, a link or an empty directory goes alone; a directory with contents needs
     * [recursive].
     */
    fun delete(session: Session, path: String, recursive: Boolean) {
        val root = session.ready().workspace
        val file = existing(root, path)
        if (file == root) throw ApiException.badRequest("invalid_path", "The workspace itself can't be deleted")
        // NOFOLLOW_LINKS, so a link to a directory is removed itself and never emptied.
        if (file.isDirectory(LinkOption.NOFOLLOW_LINKS) && Files.list(file).use { it.findAny().isPresent }) {
            if (!recursive) throw ApiException.conflict("directory_not_empty", "$path is a directory that is not empty")
            // Reversed so children are deleted before their directory. The walk does not follow
            // links.
            Files.walk(file).use { it.toList() }.asReversed().forEach { Files.delete(it) }
        } else {
            Files.delete(file)
        }
        session.touch()
        session.events.add("file.deleted", buildJsonObject { put("path", Paths.relative(root, file)) })
    }

    fun move(session: Session, request: MoveRequest) {
        val root = session.ready().workspace
        val from = existing(root, request.from)
        val to = Paths.inside(root, request.to)
        if (from == root || to == root) throw ApiException.badRequest("invalid_path", "The workspace itself can't be moved")
        Files.createDirectories(to.parent)
        try {
            // Without overwrite, an existing target is refused as file_exists.
            if (request.overwrite) Files.move(from, to, StandardCopyOption.REPLACE_EXISTING) else Files.move(from, to)
        } catch (taken: FileAlreadyExistsException) {
            throw ApiException.conflict("file_exists", "${request.to} is there already")
        }
        session.touch()
        session.events.add("file.moved", buildJsonObject { put("from", Paths.relative(root, from)); put("to", Paths.relative(root, to)) })
    }

    /**
     * Skips hidden files, files over 5 MiB and files that are not text. At most one match is
     * reported per line, at its first column (1-based), with up to contextLines lines on either
     * side.
     */
    fun search(session: Session, request: SearchRequest): SearchResult {
        val root = session.ready().workspace
        val start = existing(root, request.path)
        val flags = if (request.caseSensitive) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        val pattern = try {
            Pattern.compile(if (request.regex) request.pattern else Pattern.quote(request.pattern), flags)
        } catch (bad: PatternSyntaxException) {
            throw ApiException.badRequest("invalid_regex", bad.description)
        }
        val matcher = request.glob?.let { FileSystems.getDefault().getPathMatcher("glob:$it") }
        val matches = ArrayList<SearchMatch>()
        var truncated = false
        Files.walk(start).use { walk ->
            for (file in walk) {
                if (!file.isRegularFile() || Files.size(file) > MOST_SEARCHED) continue
                val relative = start.relativize(file)
                // A file given as [path] itself is searched even when hidden; the dot check
                // applies only below it.
                if (file != start && relative.any { it.toString().startsWith(".") }) continue
                if (matcher != null && !matcher.matches(relative) && !matcher.matches(file.fileName)) continue
                // lines() drops line ends and also splits at \r.
                val lines = textOf(Files.readAllBytes(file))?.lines() ?: continue
                for ((index, line) in lines.withIndex()) {
                    val found = pattern.matcher(line)
                    if (!found.find()) continue
                    // Checked only when another match is found, so truncated means more than
                    // maxResults matches exist.
                    if (matches.size >= request.maxResults) { truncated = true; break }
                    val context = request.contextLines.coerceAtLeast(0)
                    matches += SearchMatch(
                        path = Paths.relative(root, file),
                        line = index + 1,
                        column = found.start() + 1,
                        text = line,
                        before = lines.subList(maxOf(0, index - context), index),
                        after = lines.subList(index + 1, minOf(lines.size, index + 1 + context)),
                    )
                }
                if (truncated) break
            }
        }
        session.touch()
        return SearchResult(matches, truncated)
    }

    /** [path] (a file or a directory's contents; the workspace when null) as a gzipped tar, written to [out]. */
    fun exportArchive(session: Session, path: String?, out: OutputStream) {
        val root = session.ready().workspace
        val start = existing(root, path)
        // For a file, names are taken from its parent, so the archive holds just its name. For a
        // directory, the archive holds its contents without the directory itself.
        val base = if (start.isDirectory()) start else start.parent
        TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
            // The POSIX modes let long names, large sizes and large ids through rather than
            // failing.
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
            Files.walk(start).use { walk ->
                for (file in walk) {
                    if (file == base) continue
                    val name = base.relativize(file).toString().replace('\\', '/')
                    // Links are stored as links, with their target as written, and never followed.
                    val entry = if (file.isSymbolicLink()) {
                        TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK).apply { linkName = Files.readSymbolicLink(file).toString() }
                    } else {
                        // Size, mode and time are read from the file; a trailing slash marks a
                        // directory.
                        tar.createArchiveEntry(file, if (file.isDirectory()) "$name/" else name) as TarArchiveEntry
                    }
                    tar.putArchiveEntry(entry)
                    // Only regular files carry data; directories and links are header only.
                    if (file.isRegularFile(LinkOption.NOFOLLOW_LINKS)) Files.copy(file, tar)
                    tar.closeArchiveEntry()
                }
            }
        }
        session.touch()
    }

    /** Unpacks a tar, gzipped or not, into [path] (the workspace when null). */
    fun importArchive(session: Session, path: String?, input: InputStream) {
        val root = session.ready().workspace
        val into = Paths.inside(root, path)
        Files.createDirectories(into)
        val buffered = BufferedInputStream(input)
        // Peeks at gzip's two magic bytes and then rewinds, so a plain tar is read as well.
        buffered.mark(2)
        val gzipped = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        var count = 0
        try {
            TarArchiveInputStream(if (gzipped) GzipCompressorInputStream(buffered) else buffered).use { tar ->
                while (true) {
                    val entry = tar.nextEntry ?: break
                    // Normalized before the check, so names with ../ cannot climb out of [into].
                    val target = into.resolve(entry.name).normalize()
                    if (!target.startsWith(into)) throw ApiException.badRequest("invalid_archive", "${entry.name} would land outside the workspace")
                    when {
                        entry.isDirectory -> Files.createDirectories(target)
                        // Whatever file or link already has that name is replaced.
                        entry.isSymbolicLink -> { Files.createDirectories(target.parent); Files.deleteIfExists(target); Files.createSymbolicLink(target, Path.of(entry.linkName)) }
                        else -> {
                            Files.createDirectories(target.parent)
                            // A link an earlier entry made may lead out; what would be written through it is refused.
                            if (!target.parent.toRealPath().startsWith(root.toRealPath())) throw ApiException.badRequest("invalid_archive", "${entry.name} would land outside the workspace")
                            Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING)
                            // Keeps only the nine rwx bits; file systems without POSIX permissions
                            // skip this step.
                            runCatching { Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(permissions(entry.mode and 0x1ff))) }
                        }
                    }
                    count++
                }
            }
        } catch (broken: java.io.IOException) {
            // Any read error, including a truncated gzip, is reported as a bad archive. Entries
            // already unpacked stay.
            throw ApiException.badRequest("invalid_archive", "That is not a tar archive: ${broken.message}")
        }
        session.touch()
        session.events.add("archive.imported", buildJsonObject { put("path", Paths.relative(root, into)); put("entries", count) })
    }

    private fun existing(root: Path, path: String?): Path {
        val file = Paths.inside(root, path)
        // NOFOLLOW_LINKS, so a link whose target is gone still counts as existing.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) throw ApiException.notFound("file_not_found", "There is no ${path ?: "workspace"}")
        return file
    }

    private fun entry(root: Path, file: Path): FileEntry {
        // Checked first, because isDirectory and isRegularFile follow links.
        val link = file.isSymbolicLink()
        val type = when {
            link -> "symlink"
            file.isDirectory() -> "directory"
            file.isRegularFile() -> "file"
            else -> "other"
        }
        return FileEntry(
            path = Paths.relative(root, file),
            type = type,
            size = if (type == "file") Files.size(file) else null,
            mode = runCatching { octal(Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS)) }.getOrNull(),
            modifiedAt = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toInstant().toString(),
            target = if (link) Files.readSymbolicLink(file).toString() else null,
        )
    }

    private fun setMode(file: Path, mode: String) {
        // A fourth digit is accepted, but only the low nine bits are used, so 4755 acts as 755.
        val bits = mode.toIntOrNull(8)?.takeIf { mode.length in 3..4 }
            ?: throw ApiException.badRequest("invalid_mode", "A mode is three or four octal digits, such as 644")
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(permissions(bits and 0x1ff)))
    }

    /**
     * Nine bits as an ls-style string, owner's read bit first: 644 gives rw-r--r--.
     */
    private fun permissions(bits: Int): String =
        (8 downTo 0).joinToString("") { i -> if (bits and (1 shl i) != 0) "rwx"[(8 - i) % 3].toString() else "-" }

    /**
     * Maps each permission to its bit through PosixFilePermission's declaration order, owner's
     * read first; rw-r--r-- gives 644.
     */
    private fun octal(held: Set<java.nio.file.attribute.PosixFilePermission>): String =
        "%03o".format(java.nio.file.attribute.PosixFilePermission.values().withIndex().sumOf { (i, p) -> if (p in held) 1 shl (8 - i) else 0 })

    /** The bytes as UTF-8 text, or null when they are not text. */
    private fun textOf(bytes: ByteArray): String? {
        // A NUL byte in the first 8 KiB marks the bytes as binary; otherwise strict UTF-8 decoding
        // decides.
        if (bytes.take(8192).any { it == 0.toByte() }) return null
        return try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (binary: CharacterCodingException) {
            null
        }
    }

    /** The lines of [text], each with its line end. */
    private fun lines(text: String): List<String> =
        if (text.isEmpty()) emptyList() else Regex("(?<=\n)").split(text).filter { it.isNotEmpty() }

    /**
     * The first 16 bytes of the SHA-256, as 32 hex digits in double quotes, the form of an HTTP
     * ETag.
     */
    private fun etag(bytes: ByteArray): String =
        "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 16) + "\""

    companion object {
        /** Files larger than this are left out of a search. */
        private const val MOST_SEARCHED = 5L * 1024 * 1024
    }
}
