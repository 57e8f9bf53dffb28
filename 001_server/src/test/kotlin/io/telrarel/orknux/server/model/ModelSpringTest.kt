package io.telrarel.orknux.server.model

import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.graphql.ExecutionGraphQlService
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

/** The server as the model tests run it: one context on its own data folder, a person signed in. */
@SpringBootTest
abstract class ModelSpringTest {

    @Autowired lateinit var graphql: ExecutionGraphQlService

    /**
     * Each test runs signed in. The model tests call GraphQL directly, without a web session.
     */
    @BeforeEach
    fun signedIn() = ModelTestSupport.signIn()

    companion object {
        @JvmStatic
        @DynamicPropertySource
        fun dataFolder(registry: DynamicPropertyRegistry) = ModelTestSupport.dataFolder(registry)
    }
}
