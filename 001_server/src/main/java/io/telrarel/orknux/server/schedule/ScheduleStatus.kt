/*
 * Names the three states a schedule can be in.
 */
package io.telrarel.orknux.server.schedule

enum class ScheduleStatus {
    ACTIVE,
    STOPPED,
    ENDED,
}
