@file:JvmName("ScheduleSettingsKt")

package io.telrarel.orknux.server.schedule

import kotlin.ranges.IntRange

/** The default least time between two firings of the same schedule, in seconds. */
const val DEFAULT_SCHEDULE_MIN_INTERVAL_SECONDS = 300

/** The default most schedules one agent may hold. */
const val DEFAULT_SCHEDULE_MAX_PER_AGENT = 10

/** 10 seconds to a week. */
val SCHEDULE_MIN_INTERVAL_RANGE: IntRange = 10..604_800

/** The allowed range for the per-agent limit, 0 included. */
val SCHEDULE_MAX_PER_AGENT_RANGE: IntRange = 0..1_000
