package io.telrarel.orknux.server.device

import io.telrarel.orknux.server.chat.ChatSessionRepository
import io.telrarel.orknux.server.llm.LlmSessionRepository
import io.telrarel.orknux.server.task.TaskRepository
import io.telrarel.orknux.server.tuning.Tuning
import io.telrarel.orknux.workflow.script.SessionScratch

import org.springframework.stereotype.Component

import tools.jackson.databind.ObjectMapper

/** The beans the device tools share, gathered in one object. */
@Component
class DeviceToolsParts(
    val links: DeviceLinks,
    val chats: ChatSessionRepository,
    val tasks: TaskRepository,
    val sessions: LlmSessionRepository,
    val scratch: SessionScratch,
    val tuning: Tuning,
    val mapper: ObjectMapper,
)
