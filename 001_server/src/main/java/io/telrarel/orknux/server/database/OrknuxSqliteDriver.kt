package io.telrarel.orknux.server.database

import java.sql.Connection
import java.sql.SQLException
import java.util.Properties
import org.sqlite.JDBC
import org.sqlite.jdbc4.JDBC4Connection

/**
 * The SQLite driver, with connections that stay whole when the database is busy. SQLite's
 * connection marks itself out of auto-commit before it sends the transaction's BEGIN; when the
 * BEGIN fails (SQLITE_BUSY after the busy timeout, as `transaction_mode=IMMEDIATE` takes the write
 * lock there), the mark stays, and the pooled connection then answers every later transaction with
 * "cannot rollback - no transaction is active". Here a switch that fails leaves the mark as it was.
 */
class OrknuxSqliteDriver : JDBC() {

    override fun connect(url: String?, info: Properties?): Connection? {
        // Under the JDBC contract a driver returns null for another driver's URL, so DriverManager
        // goes on to the others.
        if (!isValidURL(url)) return null
        val address = requireNotNull(url).trim()
        // The database part is what follows the "jdbc:sqlite:" prefix.
        return object : JDBC4Connection(address, address.substring(PREFIX.length), info) {
            override fun setAutoCommit(autoCommit: Boolean) {
                // The flag is read before the switch, because a failed BEGIN would leave the new
                // value behind.
                val was = connectionConfig.isAutoCommit
                try {
                    super.setAutoCommit(autoCommit)
                } catch (failed: SQLException) {
                    connectionConfig.isAutoCommit = was
                    throw failed
                }
            }
        }
    }
}
