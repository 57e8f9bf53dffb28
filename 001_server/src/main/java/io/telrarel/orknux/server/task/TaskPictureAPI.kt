/*
 * Answers GET requests for a task picture by id and streams the stored file through the shared
 * download helper. A missing row, a picture in a workspace the caller cannot see, and a row whose
 * stored file is gone all raise the same not-found exception, so the response does not show which
 * case applied.
 */
package io.telrarel.orknux.server.task

import io.telrarel.orknux.server.attachment.AttachmentDownloads
import io.telrarel.orknux.server.attachment.AttachmentStore
import io.telrarel.orknux.server.security.WorkspaceAccess
import org.springframework.core.io.InputStreamResource
import org.springframework.data.repository.findByIdOrNull
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RestController

/**
 * Serves a task picture to those who can see its workspace; to anyone else it does not exist.
 */
@RestController
class TaskPictureAPI(
  private val pictures: TaskPictureRepository,
  private val store: AttachmentStore,
  private val access: WorkspaceAccess,
  private val downloads: AttachmentDownloads,
) {

  @GetMapping("/api/task-pictures/{id}")
  fun download(@PathVariable id: Long): ResponseEntity<InputStreamResource> {
    // The visibility check sits inside the null chain, so a hidden picture fails exactly like a
    // missing row.
    val picture = pictures.findByIdOrNull(id)?.takeIf { access.canSee(it.workspaceId) }
      ?: throw TaskPictureNotFoundException(id)
    if (!store.exists(picture.location))
      throw TaskPictureNotFoundException(id)

    // The filename, content type and size come from the row, not from the stored file.
    return downloads.serve(picture.filename, picture.contentType, picture.sizeBytes, picture.location)
  }
}
