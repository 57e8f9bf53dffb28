/*
 * Spring Data derives each query from its method name; a task's pictures come back oldest drawn
 * first, with ties ordered by id.
 */
package io.telrarel.orknux.server.task

import org.springframework.data.jpa.repository.JpaRepository

interface TaskPictureRepository : JpaRepository<TaskPicture, Long> {
  fun findByTaskIdOrderByDrawnAtAscIdAsc(taskId: Long): List<TaskPicture>
  fun countByTaskId(taskId: Long): Long

  fun findByWorkspaceId(workspaceId: Long): List<TaskPicture>
}
