package io.telrarel.orknux.server.attachment

/** Thrown when attachments are turned off for this installation. */
class AttachmentsDisabledException : RuntimeException("Attachments are turned off for this installation")
