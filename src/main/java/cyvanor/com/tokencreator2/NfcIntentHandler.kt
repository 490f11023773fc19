/*
 * Lets MainActivity pass NFC intents on to the fragment it shows.
 */
package cyvanor.com.tokencreator2

import android.content.Intent

interface NfcIntentHandler {
    fun onNewIntent(intent: Intent?)
}
