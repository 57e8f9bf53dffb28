package io.telrarel.orknux.server.llm

import org.springframework.data.jpa.repository.JpaRepository

/** Data access for [LlmSessionFrame]. */
interface LlmSessionFrameRepository : JpaRepository<LlmSessionFrame, Long>
