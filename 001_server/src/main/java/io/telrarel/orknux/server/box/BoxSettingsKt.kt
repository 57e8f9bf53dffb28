@file:JvmName("BoxSettingsKt")

package io.telrarel.orknux.server.box

/** Bounds and default for the number of local box sessions. */
const val MIN_LOCAL_BOX_SESSIONS = 1
/**
 * 1000 sessions at most; 50 when unset.
 */
const val MAX_LOCAL_BOX_SESSIONS = 1000
const val DEFAULT_LOCAL_BOX_SESSIONS = 50

const val MIN_LOCAL_BOX_TTL = 60
/**
 * Seconds: 60 s to 7 days (604800). The default lifetime is 2 h, and the default ceiling is 1 day.
 */
const val MAX_LOCAL_BOX_TTL = 604800
const val DEFAULT_LOCAL_BOX_TTL = 7_200
const val DEFAULT_LOCAL_BOX_MAX_TTL = 86_400

const val MIN_LOCAL_BOX_IDLE = 60
/**
 * 1 min to 1 day; 15 min by default.
 */
const val MAX_LOCAL_BOX_IDLE = 86400
const val DEFAULT_LOCAL_BOX_IDLE = 900

/** How long, in seconds, to wait for a command to finish. */
const val MIN_BOX_COMMAND_WAIT = 1
/**
 * 1 s to 1 h; 5 min by default.
 */
const val MAX_BOX_COMMAND_WAIT = 3600
const val DEFAULT_BOX_COMMAND_WAIT = 300

/** The per-command wall-clock hard cap, in seconds. */
const val MIN_BOX_COMMAND_TIMEOUT = 1
/**
 * 1 s to 1 day; 30 min by default.
 */
const val MAX_BOX_COMMAND_TIMEOUT = 86400
const val DEFAULT_BOX_COMMAND_TIMEOUT = 1800

/** How much of one stream, in bytes, the box captures. */
const val MIN_BOX_OUTPUT_BYTES = 1024
/**
 * 1 KiB to 4 MiB; 64 KiB by default.
 */
const val MAX_BOX_OUTPUT_BYTES = 4 * 1024 * 1024
const val DEFAULT_BOX_OUTPUT_BYTES = 64 * 1024

/** How much of one stream, in bytes, the server keeps after a local run. */
const val MIN_LOCAL_BOX_OUTPUT_KEPT = 0
/**
 * 0 to 16 MiB; 1 MiB by default.
 */
const val MAX_LOCAL_BOX_OUTPUT_KEPT = 16 * 1024 * 1024
const val DEFAULT_LOCAL_BOX_OUTPUT_KEPT = 1024 * 1024

/** How much of one command's stream, in bytes, the server shows. */
const val MIN_BOX_OUTPUT_SHOWN = 64 * 1024
/**
 * 64 KiB to 64 MiB; 4 MiB by default.
 */
const val MAX_BOX_OUTPUT_SHOWN = 64 * 1024 * 1024
const val DEFAULT_BOX_OUTPUT_SHOWN = 4 * 1024 * 1024

/** The deadline, in seconds, for one request to the box. */
const val MIN_BOX_REQUEST_TIMEOUT = 1
/**
 * 1 s to 10 min; 30 s by default.
 */
const val MAX_BOX_REQUEST_TIMEOUT = 600
const val DEFAULT_BOX_REQUEST_TIMEOUT = 30

/** How many ports may be published at once. */
const val MIN_BOX_PORTS = 0
/**
 * 0 to 20; 5 by default.
 */
const val MAX_BOX_PORTS = 20
const val DEFAULT_BOX_PORTS = 5

/** The port check's cadence, in seconds, and how long one check waits, in milliseconds. */
const val MIN_BOX_PORT_CHECK_SECONDS = 2
/**
 * 2 s to 10 min; 15 s by default.
 */
const val MAX_BOX_PORT_CHECK_SECONDS = 600
const val DEFAULT_BOX_PORT_CHECK_SECONDS = 15

const val MIN_BOX_PORT_CHECK_WAIT = 100
/**
 * 100 ms to 10 s; 1.5 s by default.
 */
const val MAX_BOX_PORT_CHECK_WAIT = 10000
const val DEFAULT_BOX_PORT_CHECK_WAIT = 1500

/** How long, in seconds, a named session may sit idle. */
const val MIN_BOX_SESSION_IDLE = 60
/**
 * 1 min to 1 day; 2 h by default.
 */
const val MAX_BOX_SESSION_IDLE = 86400
const val DEFAULT_BOX_SESSION_IDLE = 7200

/** How many undo steps each session keeps per file. */
const val MIN_BOX_EDIT_UNDO_STEPS = 0
/**
 * 0 to 100; 10 by default.
 */
const val MAX_BOX_EDIT_UNDO_STEPS = 100
const val DEFAULT_BOX_EDIT_UNDO_STEPS = 10

/** The label of the local box. */
const val LOCAL_BOX_LABEL = "local"
