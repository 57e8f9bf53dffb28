package io.telrarel.orknux.server.device

/**
 * The conversation does not belong to a person - a workflow step, a Slack thread, anything run on
 * nobody's behalf - so there is no device for it to use.
 */
internal class DeviceNobodyException(kind: DeviceKind) : RuntimeException(
    "This conversation does not belong to a person - it is a workflow step, a Slack thread or " +
        "something else run on nobody's behalf - so there is no ${kind.said} for it to use. " +
        "These tools work in a chat, or a task somebody started.",
)
