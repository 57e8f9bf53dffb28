package io.telrarel.orknux.server

import io.telrarel.orknux.server.design.JdkXmlParsers
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.persistence.autoconfigure.EntityScan
import org.springframework.boot.runApplication
import org.springframework.data.jpa.repository.config.EnableJpaRepositories

/** Everything Spring should find. */
const val MODULES = "io.telrarel.orknux"

fun main(args: Array<String>) {
    // Before Spring starts: see JdkXmlParsers.
    JdkXmlParsers.prefer()
    runApplication<OrknuxServer>(*args)
}

/**
 * Spring would otherwise scan only this class's own package; all three annotations use the same
 * root so components, entities and repositories in sibling modules load.
 */
@SpringBootApplication(scanBasePackages = [MODULES])
@EntityScan(MODULES)
@EnableJpaRepositories(MODULES)
class OrknuxServer
