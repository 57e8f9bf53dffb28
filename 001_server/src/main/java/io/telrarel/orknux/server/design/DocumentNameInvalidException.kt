package io.telrarel.orknux.server.design

/**
 * Nazwa dokumentu pusta albo dłuższa niż 200 znaków.
 */
class DocumentNameInvalidException : RuntimeException("A document needs a name, 200 characters at most")
