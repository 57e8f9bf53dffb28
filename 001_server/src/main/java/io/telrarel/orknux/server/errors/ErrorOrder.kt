package io.telrarel.orknux.server.errors

/** Fields the errors page can sort by. */
enum class ErrorOrder { AT, SOURCE, SUBJECT, MESSAGE, WORKSPACE }
