/*
 * Lets the user type or scan a token, checks it against an uppercase-alphanumeric pattern, and
 * writes it as a JSON payload to the next NFC tag the host passes in. Scanning uses a built-in
 * BarCodeReader when TokenUtils reports one, otherwise a scanner activity whose answer comes back
 * through onActivityResult. Both scan paths fill the text field, set token and revalidate.
 * submitToken only arms writePending; the write itself happens in onNewIntent, which disarms the
 * flag afterwards.
 */
package cyvanor.com.tokencreator2.fragments

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zebra.adc.decoder.BarCodeReader
import cyvanor.com.tokencreator2.NfcIntentHandler
import cyvanor.com.tokencreator2.R
import cyvanor.com.tokencreator2.utils.TokenUtils
import cyvanor.com.tokencreator2.activities.SimpleScannerActivity
import cyvanor.com.tokencreator2.views.CustomButton
import github.ishaan.buttonprogressbar.ButtonProgressBar
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WriteTokenFragment private constructor(): Fragment(),
    BarCodeReader.DecodeCallback, NfcIntentHandler {

    companion object WriteTokenFactory {
        /**
         * Used as the log tag when a tag write fails.
         */
        val TAG: String = "javaClass"

        fun newInstance(): WriteTokenFragment {
            return WriteTokenFragment().apply { retainInstance = true }
        }

        /**
         * This pattern needs at least ten characters, each an uppercase ASCII letter or a digit.
         * For example, "XTPL6PXKUUW28" (13 characters) matches, while "abc123" fails on both case
         * and length.
         */
        val tokenPattern = "^[A-Z0-9]{10,}$"
    }


    var barCodeReader: BarCodeReader? = null

    /**
     * Set by submitToken once the token is valid, and cleared after one write attempt and on every
     * onResume; while it is false, onNewIntent ignores incoming tags.
     */
    private var writePending: Boolean = false

    private var scanJob: Job? = null

    private val tokenRegex = Pattern.compile(WriteTokenFactory.tokenPattern)

    /**
     * Starts empty, which fails the pattern, so submitting before any input shows the field error.
     */
    private var token: String = ""


    // methods

    fun isTokenValid(): Boolean { return tokenRegex.matcher(token).matches() }

    /**
     * scanJob stays set after the launched block returns and is cleared only when a result arrives
     * or in onDestroy, so further presses do nothing while a scan is outstanding.
     */
    fun beginScanning() {

        // uses the built-in scanner when the device has one, otherwise the scanner activity
        scanJob = scanJob ?: GlobalScope.launch(Dispatchers.Main) {
            if (TokenUtils.hasScanner()) {
                // The reader is opened once and then reused, and its decode callback routes
                // results to onDecodeComplete.
                barCodeReader = barCodeReader ?: BarCodeReader.open(activity)?.also {barCode ->
                    barCode.setDecodeCallback(this@WriteTokenFragment)
                    barCode.setParameter(765,0)
                }
                startHandsFreeDecode()
            } else {
                startScannerActivity()
            }
        }
    }

    fun submitToken() {
        // The token is re-read from the field on each submit, so edits made after scanning are
        // what get written.
        token = requireView().findViewById<TextInputEditText>(R.id.txt_token).text.toString()
        if (validateToken()) {
            writePending = true
            requireView().findViewById<ButtonProgressBar>(R.id.btn_create_token).also {
                it.startLoader()
            }
        }
    }

    /**
     * The field's error is set or cleared as a side effect, so the message always matches the
     * latest check.
     */
    fun validateToken(): Boolean {
        return if (isTokenValid()) {
            requireView().findViewById<TextInputEditText>(R.id.txt_token).error = null
            true
        } else {
            requireView().findViewById<TextInputEditText>(R.id.txt_token).error =
                    resources.getString(R.string.text_token_erroneous)
            false
        }
    }

    /**
     * Wraps the token in the structure ReadTagFragment parses: a status of "ok" plus an actions
     * array whose single entry holds the token under object.token.
     */
    fun buildTokenPayload(): String {
        //{
        //  "status": "ok",
        //  "actions": [
        //    {
        //      "action": "device_action",
        //      "object": {
        //        "token": "XTPL6PXKUUW28"
        //      }
        //    }
        //  ]
        //}

        val root = JSONObject()
        val actions = JSONArray()
        val objToken = JSONObject().apply {
            put("token", token)
        }
        val jsonObject = JSONObject().apply {
            put("action", "device_action")
            put("object", objToken)
        }
        actions.put(jsonObject)
        root.also {
            it.put("status", "ok")
            it.put("actions", actions)
        }

        return root.toString()
    }



    // BarCodeReader.DecodeCallback

    override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray?, reader: BarCodeReader?) {

        if (data != null) {
            val fullStr = String(data)
            // Keeps only the first length characters, using the length reported by the reader.
            val tokenStr = fullStr.substring(0, length)
            requireView().findViewById<TextInputEditText>(R.id.txt_token).setText(tokenStr)
            token = tokenStr
        }

        // Runs even when data is null, re-checking whatever token was already held.
        validateToken()

        reader?.stopDecode()

        // Clearing scanJob is what lets the scan button start another scan.
        scanJob?.cancel()
        scanJob = null
    }

    override fun onEvent(event: Int, info: Int, data: ByteArray?, reader: BarCodeReader?) {

    }


    // NfcIntentHandler

    override fun onNewIntent(intent: Intent?) {
        if (writePending) {
            try{
                // The record carries the type from TokenUtils.mimeType, a fixed id and the UTF-8
                // JSON payload, which is the type ReadTagFragment later checks in records[0].type.
                val mime = TokenUtils.mimeType().toByteArray(Charset.forName("US-ASCII"))
                val id = "id".toByteArray(Charset.forName("US-ASCII"))
                val payload = buildTokenPayload().toByteArray(Charsets.UTF_8)

                val mimeRecord = NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                    mime, id, payload)

                val ndefMsg = NdefMessage(arrayOf(mimeRecord))

                // get the tag from the intent
                val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                // A tag already in NDEF format is written directly; otherwise the tag is formatted
                // with the message in a single step.
                val ndef = Ndef.get(tag)

                // write the tag
                if (ndef != null) {
                    // formatted tag
                    ndef.use {
                        ndef.connect()
                        ndef.writeNdefMessage(ndefMsg)
                    }
                } else {
                    // unformatted tag
                    val ndefFormatable = NdefFormatable.get(tag)
                    ndefFormatable.use {
                        ndefFormatable.connect()
                        ndefFormatable.format(ndefMsg)
                    }
                }
                // Any exception before here, from a missing tag to a failed connect or write, goes
                // to onWriteError instead; use closes the connection either way.
                onWriteSuccess()
            } catch (ex: Exception) {
                Log.e(WriteTokenFactory.TAG, ex.message, ex)
                onWriteError()
            }

            // Cleared whether the write succeeded or failed, so each submit allows a single write
            // attempt and the next tag needs a new submit.
            writePending = false
        }
    }



    // lifecycle methods


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_token, container, false)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 0 is the one startScannerActivity passes.
            0 -> {
                if(data != null) {
                    val rst = data.getIntExtra(SimpleScannerActivity.EXTRA_RESULT, 0)
                    val tokenStr = data.getStringExtra(SimpleScannerActivity.EXTRA_BARCODE)
                    // A result value of 0 counts as a successful scan, and so does a missing
                    // extra, since 0 is the default; any other value leaves the field unchanged.
                    if(rst == 0) {
                        requireView().findViewById<TextInputEditText>(R.id.txt_token).setText(tokenStr)
                        token = tokenStr
                        validateToken()
                    }
                }
                // A result without data, as from a screen closed without one, also ends the scan.
                scanJob?.cancel()
                scanJob = null
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Listeners are wired here because the view exists by now, and requireView would throw before
     * onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<CustomButton>(R.id.btn_scan_qrcode).setOnClickListener {
            beginScanning()
        }
        requireView().findViewById<ButtonProgressBar>(R.id.btn_create_token).setOnClickListener {
            submitToken()
        }
        requireView().findViewById<ButtonProgressBar>(R.id.btn_create_token).setBackgroundColor(resources.getColor(R.color.valid_green))
        requireView().findViewById<ButtonProgressBar>(R.id.btn_create_token).setProgressColor(resources.getColor(R.color.cyvanor_grey))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the reader frees the scanner, and nulling it lets beginScanning open a fresh
        // one.
        barCodeReader?.release()
        barCodeReader = null
        scanJob?.cancel()
        scanJob = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onResume() {
        super.onResume()
        writePending = false
    }

    private fun startHandsFreeDecode() {
        barCodeReader?.startHandsFreeDecode(7)
    }

    private fun startScannerActivity() {

        val intent = Intent()
        intent.putExtra(SimpleScannerActivity.EXTRA_RESULT, 0)
        intent.setClass(activity, SimpleScannerActivity::class.java)
        // The same request code 0 is matched in onActivityResult.
        startActivityForResult(intent, 0)

    }

    private fun onWriteSuccess() {
        Toast.makeText(activity, resources.getString(R.string.succes_write_msg), Toast.LENGTH_LONG).show()
        resetCreateButton()
    }

    private fun onWriteError() {
        Toast.makeText(activity, resources.getString(R.string.error_write_msg), Toast.LENGTH_LONG).show()
        resetCreateButton()
    }

    private fun resetCreateButton() {
        val btn = requireView().findViewById<ButtonProgressBar>(R.id.btn_create_token)
        btn.stopLoader()
        // The loader stops at once and the button is reset two seconds later; the delayed lookup
        // goes through the nullable view, so it does nothing if the view is gone by then.
        Handler().postDelayed({
            view?.findViewById<ButtonProgressBar>(R.id.btn_create_token)?.reset()
        }, 2000)
    }
}
