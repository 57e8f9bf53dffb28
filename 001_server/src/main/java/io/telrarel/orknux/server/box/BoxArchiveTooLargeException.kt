package io.telrarel.orknux.server.box

/** Thrown when an archive is larger than the most that is kept of it. */
class BoxArchiveTooLargeException(val most: Long) :
    RuntimeException(
        "The archive is more than ${most / 1024} KB, the most the session store keeps of one file, so it was not kept. " +
            "Export a smaller path, or clear out what the archive does not need; an administrator can raise Session Value Size.",
    )
