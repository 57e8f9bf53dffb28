package io.telrarel.orknux.server.llm

import io.telrarel.orknux.server.model.ModelTestSupport
import io.telrarel.orknux.workflow.execution.ExecutionStepRepository
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.context.event.EventListener
import org.springframework.graphql.ExecutionGraphQlService
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.context.bean.override.mockito.MockitoBean

/** The server as the session tests run it: one context, a person signed in, the sessions' wake-ups heard, the workflow steps' spend watched. */
@SpringBootTest
@Import(SessionSpringTest.Heard::class)
abstract class SessionSpringTest {

    @Autowired lateinit var graphql: ExecutionGraphQlService

    @Autowired lateinit var recorder: LlmSessionRecorder

    @Autowired lateinit var heard: Heard

    /**
     * Mocked so that a test can check what spend a workflow step was charged.
     */
    @MockitoBean lateinit var steps: ExecutionStepRepository

    @BeforeEach
    fun signedIn() = ModelTestSupport.signIn()

    /** The sessions woken so far. */
    @TestConfiguration
    class Heard {
        // The listener may add while a test polls from its own thread.
        val woken = CopyOnWriteArrayList<Long>()

        @Bean
        fun wakeListener() = object {
            @EventListener
            fun due(event: SessionEventDue) {
                woken += event.sessionId
            }
        }
    }

    companion object {
        /**
         * Points the data folder at the test location before the context starts.
         */
        @JvmStatic
        @DynamicPropertySource
        fun dataFolder(registry: DynamicPropertyRegistry) = ModelTestSupport.dataFolder(registry)
    }
}
