package io.telrarel.orknux.server.workspace

/** Bounds on how many turns a task may take. */
const val MIN_TASK_TURNS = 1
/**
 * Inclusive: a task may take from 1 to 200 turns.
 */
const val MAX_TASK_TURNS = 200

/** Bounds on a script's timeout, in seconds. */
const val MIN_SCRIPT_TIMEOUT_SECONDS = 1
/**
 * Inclusive: 1 to 600 seconds, that is up to ten minutes.
 */
const val MAX_SCRIPT_TIMEOUT_SECONDS = 600
