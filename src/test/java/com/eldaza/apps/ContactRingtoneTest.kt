/*
 * Drives "Set as contact ringtone" on MainActivity under Robolectric. Each test inserts contacts
 * into the contacts provider and opens the picker through openPicker. It then feeds the pick
 * result and any later permission request, and checks the contact's CUSTOM_RINGTONE column, the
 * toast or the denied dialog. Request code 4 may come before the picker (1001), and code 8 after
 * it. Tests that grant the permissions beforehand don't answer those requests.
 */
package com.eldaza.apps

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bestappsfree.annoyingsoundsringtonesfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ringtone.SelectionState

@RunWith(RobolectricTestRunner::class)
class ContactRingtoneTest : AppTest() {

    private fun addContact(name: String): Uri =
        app.contentResolver.insert(ContactsContract.Contacts.CONTENT_URI, ContentValues().apply { put("display_name", name) })!!

    /**
     * Reads the first row's CUSTOM_RINGTONE, which is null while nothing has been set for the
     * contact.
     */
    private fun customRingtone(contact: Uri): String? =
        app.contentResolver.query(contact, arrayOf(ContactsContract.Contacts.CUSTOM_RINGTONE), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }

    /** Saves "Low tone" for a contact and waits for the contact picker. */
    private fun openPicker(): Picker {
        openOptions("Low tone")
        compose.onNodeWithText("Set as contact ringtone").performClick()
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Anything started before the pick intent is a permission request. It is granted here and
        // must carry code 4. Tests that grant READ_CONTACTS first go straight to the picker.
        if (shadowOf(activity).peekNextStartedActivityForResult().intent.action != Intent.ACTION_PICK) {
            assertEquals(4, answerPermissionRequest(granted = true))
        }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        assertEquals(1001, picker.requestCode)
        return Picker(picker.intent)
    }

    /** The contact picker the app started; pick(null) cancels it. */
    inner class Picker(private val intent: Intent) {
        fun pick(contact: Uri?) {
            compose.runOnUiThread {
                // A null contact sends RESULT_CANCELED, and setData(null) leaves the result
                // without data.
                shadowOf(activity).receiveResult(intent, if (contact != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent().setData(contact))
            }
        }
    }

    @Test
    fun thePickedContactGetsTheSavedSound() {
        val ann = addContact("Ann")
        openPicker().pick(ann)
        // After the pick comes a second request, code 8. Only once it is granted is the ringtone
        // written.
        assertEquals(8, answerPermissionRequest(granted = true))
        // The contact gets the selected sound's ringtoneUri, the copy the app saved, not the
        // bundled resource.
        assertEquals(activity.getMainViewModel().selectedRingtone.value!!.ringtoneUri, customRingtone(ann))
        assertEquals("Done!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCancelledPickerClearsTheSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openPicker().pick(null)
        assertEquals(SelectionState.NONE, activity.getMainViewModel().selectionState)
    }

    @Test
    fun aContactThatIsNotThereShowsTheError() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // No contact with ID 99 was inserted, so the write fails and the generic error toast
        // appears.
        openPicker().pick(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "99"))
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedWriteContactsShowsTheDeniedDialogAndChangesNothing() {
        val ann = addContact("Ann")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        openPicker().pick(ann)
        // Refusing code 8 shows the storage-denied dialog, and the contact's column stays null.
        assertEquals(8, answerPermissionRequest(granted = false))
        assertEquals(app.getString(R.string.permission_storage_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(customRingtone(ann))
    }
}
