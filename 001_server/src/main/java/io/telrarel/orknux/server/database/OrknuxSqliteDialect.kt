package io.telrarel.orknux.server.database

import java.sql.Types
import org.hibernate.community.dialect.SQLiteDialect

/**
 * SQLite dialect that declares <code>BIGINT</code> columns as <code>integer</code>;
 * every other type keeps the community dialect's column type.
 */
class OrknuxSqliteDialect : SQLiteDialect() {

    override fun columnType(sqlTypeCode: Int): String =
        when (sqlTypeCode) {
            // SQLite gives a column declared exactly as integer primary key the rowid alias; other
            // spellings of the type do not get that behaviour.
            Types.BIGINT -> "integer"
            else -> super.columnType(sqlTypeCode)
        }
}
