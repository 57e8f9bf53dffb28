package io.telrarel.orknux.server.task

/** How a worker's decision settled. */
enum class TaskDecision { GRANTED, REFUSED, ANSWERED }
