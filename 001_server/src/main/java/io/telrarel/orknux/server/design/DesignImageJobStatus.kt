package io.telrarel.orknux.server.design

/**
 * A queued image job's state. QUEUED → DRAWING → DRAWN / FAILED / STOPPED.
 *  - QUEUED: accepted, waiting to be claimed.
 *  - DRAWING: claimed and running.
 *  - DRAWN: finished - the stored image id is attached.
 *  - FAILED: could not run - reason attached.
 *  - STOPPED: stopped before it finished.
 */
enum class DesignImageJobStatus { QUEUED, DRAWING, DRAWN, FAILED, STOPPED }
