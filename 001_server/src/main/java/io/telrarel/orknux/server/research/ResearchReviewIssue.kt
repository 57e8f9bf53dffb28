/*
 * Holds one review issue: its kind, the issue and a fix.
 */
package io.telrarel.orknux.server.research

data class ResearchReviewIssue(val kind: String, val issue: String, val fix: String)
