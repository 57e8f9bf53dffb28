/*
 * Refuses to export an unfinished video, and carries no Refusal arguments.
 */
package io.telrarel.orknux.server.design

class DesignVideoExportUnfinishedException :
    RuntimeException("Only a finished video can be exported.")
