package io.telrarel.orknux.server.workflow

// A referenceable name: a letter or underscore, then letters, digits or underscores.
private val REFERENCEABLE = Regex("[A-Za-z_][A-Za-z0-9_]*")

// How many publications are fetched when the caller names no count.
private const val DEFAULT_PUBLICATIONS = 25

// The ceiling a caller may ask for.
private const val MOST_PUBLICATIONS = 200

// Bounds a retry policy must stay within.
private const val MIN_ATTEMPTS = 1
private const val MAX_ATTEMPTS = 10
/**
 * 3600 seconds is one hour.
 */
private const val MAX_BACKOFF_SECONDS = 3600
private const val MIN_MULTIPLIER = 1.0
private const val MAX_MULTIPLIER = 10.0
/**
 * Jitter ranges from 0.0, none, to 1.0, full.
 */
private const val NO_JITTER = 0.0
private const val FULL_JITTER = 1.0
/**
 * 24 * 3600 = 86400 seconds, one day.
 */
private const val MAX_BUDGET_SECONDS = 24 * 3600

// Longest branch option an edge may carry.
private const val MAX_OPTION_LENGTH = 64

private const val NOUL_TRUE = "true"
private const val NOUL_FALSE = "false"

const val DECISION_STATE = "state"
