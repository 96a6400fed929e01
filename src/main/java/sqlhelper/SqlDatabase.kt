package sqlhelper

/**
 * A database that SqlHelper's caller hands in.
 */
interface SqlDatabase {
    fun compileStatement(sql: String): SqlStatement
}

/**
 * A compiled statement; step runs it until its next row, and is true while there is one.
 */
interface SqlStatement : AutoCloseable {
    fun step(): Boolean
}
