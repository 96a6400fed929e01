/*
 * Runs SqlHelper over an in-memory SQLite database wrapped as a SqlDatabase whose statements log
 * their SQL when closed. The tests check that execute runs each statement and closes it whether it
 * succeeds or throws, and how throwError words its exception message.
 */
package sqlhelper

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlHelperTest {

    /** A SqlDatabase over a real SQLite database, as SqlHelper's caller hands one in. */
    private class Database(val db: SQLiteDatabase) : SqlDatabase {
        val closed = mutableListOf<String>()

        override fun compileStatement(sql: String): SqlStatement = object : SqlStatement {
            private val statement: SQLiteStatement = db.compileStatement(sql)
            // Runs the whole statement in one call and always answers false; a failing statement
            // throws from execute instead.
            override fun step(): Boolean {
                statement.execute()
                return false
            }
            override fun close() {
                statement.close()
                closed += sql
            }
        }
    }

    @Test
    fun executeRunsOneStatementAndClosesIt() {
        val database = Database(SQLiteDatabase.create(null))
        SqlHelper.execute(database, "CREATE TABLE t (x INTEGER)")
        SqlHelper.execute(database, "INSERT INTO t VALUES (7)")
        database.db.rawQuery("SELECT x FROM t", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(7, it.getInt(0))
        }
        assertEquals(listOf("CREATE TABLE t (x INTEGER)", "INSERT INTO t VALUES (7)"), database.closed)
    }

    @Test
    fun aFailingStatementIsClosedToo() {
        val database = Database(SQLiteDatabase.create(null))
        SqlHelper.execute(database, "CREATE TABLE t (x INTEGER UNIQUE)")
        SqlHelper.execute(database, "INSERT INTO t VALUES (1)")
        // The second 1 breaks the UNIQUE rule, and Android's constraint exception is a
        // SQLException.
        assertThrows(SQLException::class.java) { SqlHelper.execute(database, "INSERT INTO t VALUES (1)") }
        // There is one closed entry for each of the three statements, the failing one included.
        assertEquals(3, database.closed.size)
    }

    @Test
    fun throwErrorNamesTheCodeAndTheMessage() {
        assertEquals("Error code: 5, message: busy", assertThrows(SQLException::class.java) { SqlHelper.throwError(5, "busy") }.message)
        // With a null message, only the code is named.
        assertEquals("Error code: 1", assertThrows(SQLException::class.java) { SqlHelper.throwError(1, null) }.message)
    }
}
