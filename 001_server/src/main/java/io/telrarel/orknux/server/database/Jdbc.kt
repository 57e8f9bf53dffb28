package io.telrarel.orknux.server.database

import javax.sql.DataSource

/** Whether [url] is a JDBC address of an SQLite database. */
fun isSqlite(url: String?): Boolean = url?.startsWith("jdbc:sqlite:", ignoreCase = true) == true

/** The JDBC address [dataSource] connects to, read off one connection. */
fun jdbcUrlOf(dataSource: DataSource): String? =
    runCatching { dataSource.connection.use { it.metaData.url } }.getOrNull()
