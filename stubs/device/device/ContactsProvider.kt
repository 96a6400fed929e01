// Stand-in for the device's contacts provider under Robolectric, which has none: one table of
// contacts with the custom-ringtone column the app writes.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract

class ContactsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insertOrThrow("contacts", null, values))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("contacts", projection, "_id = ?", arrayOf(contactId(uri)), null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update("contacts", values, "_id = ?", arrayOf(contactId(uri)))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete("contacts", "_id = ?", arrayOf(contactId(uri)))

    override fun getType(uri: Uri): String = ContactsContract.Contacts.CONTENT_ITEM_TYPE

    /** A contact URI ends with the contact's id, as the picker returns it. */
    private fun contactId(uri: Uri): String = uri.lastPathSegment ?: ""
}
