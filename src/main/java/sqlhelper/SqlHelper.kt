/*
 * Helpers for an SqlDatabase: execute compiles a statement, steps it once and closes it through
 * use. throwError always throws an SQLException, e.g. code 19 with a null message gives "Error
 * code: 19".
 */
package sqlhelper

import android.database.SQLException

object SqlHelper {
    fun execute(db: SqlDatabase, sql: String) {
        db.compileStatement(sql).use { stmt ->
            stmt.step()
        }
    }

    fun throwError(resultCode: Int, message: String?): Nothing {
        val msgBuilder = StringBuilder()

        msgBuilder.append("Error code: $resultCode")

        if (message != null) {
            msgBuilder.append(", message: $message")
        }

        throw SQLException( msgBuilder.toString())
    }
}
