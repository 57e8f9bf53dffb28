package io.telrarel.orknux.server.transfer

/**
 * An import that cannot happen; its message lists every problem found.
 */
class ImportNotPossibleException(problems: List<String>) :
    RuntimeException("Nothing was imported. ${problems.joinToString(" ")}")
