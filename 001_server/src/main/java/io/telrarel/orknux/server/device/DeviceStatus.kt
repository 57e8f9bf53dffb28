package io.telrarel.orknux.server.device

/** One kind of client and whether it is connected. Computers come separately - there can be several of them. */
data class DeviceStatus(val connected: Boolean, val client: String?, val version: String?, val installUrl: String, val name: String? = null)
