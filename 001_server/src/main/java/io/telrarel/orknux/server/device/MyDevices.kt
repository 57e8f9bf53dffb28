package io.telrarel.orknux.server.device

/** The signed-in person's clients: each kind's status, their computers, and whether Claude Code chats and MCP are at hand. */
data class MyDevices(
    val browser: DeviceStatus,
    val desktop: DeviceStatus,
    val claudeCode: DeviceStatus,
    val computers: List<DeviceStatus>,
    val claudeCodeChat: Boolean,
    val mcpConnected: Boolean,
)
