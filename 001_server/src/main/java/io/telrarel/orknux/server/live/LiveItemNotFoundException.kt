package io.telrarel.orknux.server.live

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/** No item of the kind [path] names has [id], or the kind is not served live. */
@ResponseStatus(HttpStatus.NOT_FOUND)
class LiveItemNotFoundException(val path: String, val id: Long) : RuntimeException("No $path item with id $id")
