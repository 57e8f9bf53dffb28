package io.telrarel.orknux.server.issue

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/** Comments, read through their issue. */
interface IssueCommentRepository : JpaRepository<IssueComment, Long> {
    /** The id of the issue a comment is on, or null. */
    @Query("select i.id from Issue i join i.comments c where c.id = :commentId")
    fun issueOf(commentId: Long): Long?
}
