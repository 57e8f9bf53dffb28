@file:JvmName("WatcherSettingsKt")

package io.telrarel.orknux.server.watcher

/** A minute to thirty days: how long a watcher may be allowed to run. */
val WATCHER_MAX_SECONDS_RANGE: IntRange = 60..2_592_000

/** A second to a day: the least time between two calls of a watcher's tool. */
val WATCHER_MIN_INTERVAL_RANGE: IntRange = 1..86_400

/** The allowed range for the per-agent limit, 0 (no watchers) included. */
val WATCHER_MAX_PER_AGENT_RANGE: IntRange = 0..1_000

/** Ten seconds to a day: the least time between two looks the agent asks to take at its watcher. */
val WATCHER_MIN_AGENT_CHECK_RANGE: IntRange = 10..86_400

/** The first delay of the look backoff, in seconds. */
val WATCHER_LOOK_INITIAL_RANGE: IntRange = 1..3_600

/** How fast the look backoff grows. */
val WATCHER_LOOK_MULTIPLIER_RANGE: ClosedFloatingPointRange<Double> = 1.0..10.0

/** The longest delay of the look backoff, in seconds. */
val WATCHER_LOOK_MAX_RANGE: IntRange = 1..86_400

/** The look backoff a watcher uses unless the installation sets another: 15 seconds, doubling, up to ten minutes. */
val DEFAULT_LOOK_BACKOFF = LookBackoff(initialSeconds = 15, multiplier = 2.0, maxSeconds = 600)
