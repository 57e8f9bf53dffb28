package io.telrarel.orknux.server.database

import com.github.kagkarlsson.scheduler.boot.config.DbSchedulerCustomizer
import com.github.kagkarlsson.scheduler.jdbc.DefaultJdbcCustomization
import com.github.kagkarlsson.scheduler.jdbc.JdbcCustomization
import java.util.Optional
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * db-scheduler on SQLite: it knows no SQLite and falls back to ANSI SQL, whose
 * `OFFSET 0 ROWS FETCH FIRST n ROWS ONLY` SQLite does not parse; SQLite limits with `LIMIT n`.
 */
@Configuration(proxyBeanMethods = false)
class SqliteDbScheduler {

    @Bean
    fun sqliteSchedulerCustomizer(): DbSchedulerCustomizer = object : DbSchedulerCustomizer {
        // This customisation is set outright rather than left to db-scheduler's own detection.
        override fun jdbcCustomization(): Optional<JdbcCustomization> = Optional.of(SqliteJdbcCustomization())
    }

    /** The ANSI customisation with SQLite's limit. */
    private class SqliteJdbcCustomization : DefaultJdbcCustomization(true) {
        override fun getName(): String = "SQLite"

        /**
         * The space is leading because this part is appended to the end of the query.
         */
        override fun getQueryLimitPart(limit: Int): String = " LIMIT $limit"
    }
}
