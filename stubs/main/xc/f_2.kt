// Stand-in for the consent SDK's privacy-options form (not served here), under the names the
// app calls: the form answers at once, as when the user closes it without an error.
package xc

import android.app.Activity

object f_2 {
    fun c(activity: Activity, onFormDismissed: (e_2?) -> Unit) {
        onFormDismissed(null)
    }
}
