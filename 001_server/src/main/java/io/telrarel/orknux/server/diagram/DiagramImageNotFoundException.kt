package io.telrarel.orknux.server.diagram

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/** A picture id that is not a diagram picture, or whose bytes the store no longer holds. Mapped to a 404. */
@ResponseStatus(HttpStatus.NOT_FOUND)
class DiagramImageNotFoundException(val id: Long) : RuntimeException("No diagram picture with id $id")
