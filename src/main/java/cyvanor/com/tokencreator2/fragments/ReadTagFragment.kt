/*
 * Shows what an NFC tag handed over by the host holds, checking only the first record of the first
 * NDEF message. The record's type string is tested by TokenUtils.isValidMime and the verdict is
 * marked on one text view. Its payload is parsed as JSON, and the token nested under
 * actions[0].object.token is shown on a second view. Every lookup goes through requireView, so an
 * intent must arrive only while the fragment has a view.
 */
package cyvanor.com.tokencreator2.fragments

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cyvanor.com.tokencreator2.NfcIntentHandler
import cyvanor.com.tokencreator2.R
import cyvanor.com.tokencreator2.utils.TokenUtils
import cyvanor.com.tokencreator2.views.CustomTextView
import org.json.JSONObject

class ReadTagFragment private constructor(): Fragment(), NfcIntentHandler {

    companion object ReadTagFactory {
        /**
         * With the constructor private, this factory is the way to get an instance, and
         * retainInstance keeps the same fragment object across activity recreation.
         */
        fun newInstance(): ReadTagFragment {
            return ReadTagFragment().apply { retainInstance = true }
        }
    }

    // lifecycle methods

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_read, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    // NfcIntentHandler

    override fun onNewIntent(intent: Intent?) {
        val messages = intent?.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        // A null intent, a missing extra or an empty message array leaves the screen unchanged.
        if (messages != null && !messages.isEmpty()) {
            val ndefMessage = messages[0] as NdefMessage
            val txtValidity = requireView().findViewById<CustomTextView>(R.id.txt_mime_validity)

            // Type bytes are decoded with the platform default charset, and any records after the
            // first are ignored.
            val mime: String = String(ndefMessage.records[0].type)
            txtValidity.text =
                if (TokenUtils.isValidMime(mime)) {
                    TokenUtils.setValidity(requireView().findViewById<CustomTextView>(R.id.txt_mime_validity), true)
                    getString(R.string.mime_is_valid)
                } else {
                    TokenUtils.setValidity(requireView().findViewById<CustomTextView>(R.id.txt_mime_validity), false)
                    getString(R.string.mime_is_invalid)
                }

            val payload = ndefMessage.records[0].payload
            val payloadStr = String(payload)
            // A parse failure, a missing key at any level, an empty actions array or a token that
            // is not a string all throw, so each of them shows the not-JSON message.
            try {
                val jsonRoot = JSONObject(payloadStr)

                val token: String = jsonRoot
                    .getJSONArray("actions")
                    .getJSONObject(0)
                    .getJSONObject("object")
                    .get("token") as String

                TokenUtils.setValidity(requireView().findViewById<CustomTextView>(R.id.txt_content_value), true)
                requireView().findViewById<CustomTextView>(R.id.txt_content_value).text =
                    resources.getString(R.string.content_of_tag, token)
            } catch (e: Exception) {
                TokenUtils.setValidity(requireView().findViewById<CustomTextView>(R.id.txt_content_value), false)
                requireView().findViewById<CustomTextView>(R.id.txt_content_value).text =
                    resources.getString(R.string.content_of_tag_not_json)
            }
        }

    }

}
