package io.telrarel.orknux.server.diagram

import org.springframework.data.jpa.repository.JpaRepository

/** The diagram picture rows, fetched by id through the inherited [findById]. */
interface DiagramImageRepository : JpaRepository<DiagramImage, Long>
