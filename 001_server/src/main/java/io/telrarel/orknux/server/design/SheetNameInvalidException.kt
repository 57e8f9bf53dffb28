package io.telrarel.orknux.server.design

/**
 * A sheet name was missing or longer than 200 characters.
 */
class SheetNameInvalidException : RuntimeException("A sheet needs a name, 200 characters at most")
