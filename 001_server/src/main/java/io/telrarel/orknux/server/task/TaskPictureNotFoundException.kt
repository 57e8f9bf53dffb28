/*
 * Spring answers this exception with 404 Not Found, carrying the requested id.
 */
package io.telrarel.orknux.server.task

@org.springframework.web.bind.annotation.ResponseStatus(org.springframework.http.HttpStatus.NOT_FOUND)
class TaskPictureNotFoundException(val id: Long) : RuntimeException("No task picture with id $id")
