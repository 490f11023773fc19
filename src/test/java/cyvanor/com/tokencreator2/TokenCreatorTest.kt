package cyvanor.com.tokencreator2

import android.Manifest
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import cyvanor.com.tokencreator2.activities.MainActivity
import cyvanor.com.tokencreator2.activities.SimpleScannerActivity
import cyvanor.com.tokencreator2.fragments.ReadTagFragment
import cyvanor.com.tokencreator2.fragments.WriteTokenFragment
import cyvanor.com.tokencreator2.utils.TokenUtils
import java.time.Duration
import nfc.TagStandIn
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** MainActivity started as the launcher is, and what its shown screen holds. */
class Screens {
    /**
     * setup() carries the activity through create, start and resume, so dispatch is on and the
     * write screen exists before any step.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()!!
    val activity: MainActivity get() = controller.get()
    /**
     * It is read again on every use, so after a tab switch it gives the new fragment.
     */
    val fragment: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container)!!

    fun <T : View> view(id: Int): T = fragment.view!!.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Tab 1 is the read tab; idling lets the asynchronously committed replace take effect.
     */
    fun readTab() {
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
    }

    /**
     * This only fills the field and presses create; nothing is written until a tag is presented
     * afterwards.
     */
    fun create(token: String) {
        view<TextView>(R.id.txt_token).text = token
        view<View>(R.id.btn_create_token).performClick()
    }

    fun present(tag: Tag?) = nfc(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))

    fun nfc(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    /**
     * idleFor runs looper tasks due within the given time: 0 runs only what is already due, while
     * 2 also runs a task posted two seconds ahead.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheWriteScreenAndTheReadTabShowsTheReadScreen() {
        val screens = Screens()
        assertTrue(screens.fragment is WriteTokenFragment)
        assertTrue(screens.view<View>(R.id.txt_token).isShown)

        screens.readTab()
        assertTrue(screens.fragment is ReadTagFragment)
        assertTrue(screens.view<View>(R.id.txt_mime_validity).isShown)
    }
}

@RunWith(RobolectricTestRunner::class)
class WriteTokenTest {

    @Test
    fun writesTheTokenAsAJsonMimeRecordToFormattedAndUnformattedTags() {
        val screens = Screens()
        val button = screens.view<View>(R.id.btn_create_token)
        // Runs once with a tag reporting NDEF and once with one reporting NDEF_FORMATABLE; both
        // must end up holding the message.
        for (formatted in listOf(true, false)) {
            val tag = TagStandIn(formatted)
            screens.create("XTPL6PXKUUW28")
            // The button stays disabled from the press until the write and its delayed reset are
            // over.
            assertFalse(button.isEnabled)
            screens.present(tag.tag)

            val records = tag.message!!.records
            assertEquals(1, records.size)
            assertEquals(TokenUtils.mimeType(), String(records[0].type))
            // The payload is JSON whose actions[0].object.token holds the entered token.
            val action = JSONObject(String(records[0].payload)).getJSONArray("actions").getJSONObject(0)
            assertEquals("XTPL6PXKUUW28", action.getJSONObject("object").getString("token"))
            assertEquals(screens.string(R.string.succes_write_msg), ShadowToast.getTextOfLatestToast())
            screens.idle(2)
            assertTrue(button.isEnabled)
        }
        // one press of create writes one tag
        val next = TagStandIn(true)
        // There has been no create since the last write, so this tag must stay empty.
        screens.present(next.tag)
        assertNull(next.message)
    }

    @Test
    fun anInvalidTokenShowsTheErrorAndWritesNothing() {
        val screens = Screens()
        val tag = TagStandIn(true)
        // abc123 fails the token pattern, so the field shows the error and the later tag is left
        // unwritten.
        screens.create("abc123")
        assertEquals(screens.string(R.string.text_token_erroneous),
            screens.view<TextView>(R.id.txt_token).error.toString())
        screens.present(tag.tag)
        assertNull(tag.message)
    }

    @Test
    fun anIntentWithoutATagShowsTheWriteError() {
        val screens = Screens()
        screens.create("XTPL6PXKUUW28")
        // A write is pending, but the intent carries no tag, which gives the error toast.
        screens.present(null)
        assertEquals(screens.string(R.string.error_write_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tokenPatternTakesTenOrMoreUppercaseLettersAndDigits() {
        val rule = Regex(WriteTokenFragment.tokenPattern)
        // Ten uppercase letters and digits pass; nine characters, a lowercase letter or a space
        // each fail.
        assertTrue(rule.matches("ABCDE12345"))
        assertFalse(rule.matches("ABCDE1234"))
        assertFalse(rule.matches("ABCDe12345"))
        assertFalse(rule.matches("ABCDE 12345"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ReadTagTest {

    /**
     * Switches to the read tab first, so the NDEF_DISCOVERED intent reaches ReadTagFragment.
     */
    private fun read(screens: Screens, message: NdefMessage) {
        screens.readTab()
        screens.nfc(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message)))
    }

    private fun assertShows(screens: Screens, colour: Int, mime: String, content: String) {
        for ((id, text) in listOf(R.id.txt_mime_validity to mime, R.id.txt_content_value to content)) {
            assertEquals(text, screens.text(id))
            assertEquals(screens.activity.getColor(colour), screens.view<TextView>(id).currentTextColor)
        }
    }

    @Test
    fun showsTheTokenOfAMessageTheWriteScreenWrote() {
        val screens = Screens()
        val tag = TagStandIn(true)
        screens.create("XTPL6PXKUUW28")
        screens.present(tag.tag)

        // Reads back the exact message the tag received, so write and read must agree.
        read(screens, tag.message!!)
        assertShows(screens, R.color.valid_green, screens.string(R.string.mime_is_valid),
            screens.string(R.string.content_of_tag, "XTPL6PXKUUW28"))
    }

    @Test
    fun anotherTypeWithoutJsonShowsBothInvalid() {
        val screens = Screens()
        // A text/plain record holding a bare token is neither the JSON MIME type nor JSON content.
        read(screens, NdefMessage(NdefRecord.createMime("text/plain", "XTPL6PXKUUW28".toByteArray())))
        assertShows(screens, R.color.invalid_red, screens.string(R.string.mime_is_invalid),
            screens.string(R.string.content_of_tag_not_json))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    private fun scan(screens: Screens) {
        screens.view<View>(R.id.btn_scan_qrcode).performClick()
        screens.idle()
    }

    @Test
    fun theBuiltInScannerFillsAndValidatesTheField() {
        // Set before Screens is built, so hasScanner is already true when the write screen is
        // built.
        ShadowBuild.setManufacturer("ZEBRA TECHNOLOGIES")
        val screens = Screens()
        val field = screens.view<TextView>(R.id.txt_token)

        scan(screens)
        (screens.fragment as WriteTokenFragment).barCodeReader!!.hold("XTPL6PXKUUW28")
        assertEquals("XTPL6PXKUUW28", field.text.toString())
        assertNull(field.error)

        scan(screens)
        (screens.fragment as WriteTokenFragment).barCodeReader!!.hold("abc123")
        assertEquals(screens.string(R.string.text_token_erroneous), field.error.toString())
    }

    @Test
    fun withoutAScannerTheCameraScreenFillsTheField() {
        val screens = Screens()
        // The default manufacturer means no scanner, so scan opens SimpleScannerActivity; with the
        // permission granted, its onCreate requests nothing.
        shadowOf(screens.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val main = shadowOf(screens.activity)
        // Pops the next activity started for a result, builds the scanner from that intent, lets
        // finish end it, then feeds its result code and intent back.
        fun camera(finish: (SimpleScannerActivity) -> Unit) {
            val started = main.nextStartedActivityForResult
            assertEquals(SimpleScannerActivity::class.java.name, started.intent.component!!.className)
            val scanner = Robolectric.buildActivity(SimpleScannerActivity::class.java, started.intent).setup().get()
            finish(scanner)
            main.receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }

        // Two presses in a row start only one camera screen, as the null below shows; backing out
        // leaves no error.
        scan(screens)
        scan(screens)
        camera { it.onBackPressed() }
        assertNull(main.nextStartedActivityForResult)
        assertNull(screens.view<TextView>(R.id.txt_token).error)
        // a screen closed without any result
        scan(screens)
        // finish without setResult gives RESULT_CANCELED with no intent, which must pass without a
        // crash.
        camera { it.finish() }

        scan(screens)
        // A decoded QR code returns in EXTRA_BARCODE and lands in the field.
        camera { it.handleResult(Result("XTPL6PXKUUW28", null, null, BarcodeFormat.QR_CODE)) }
        assertEquals("XTPL6PXKUUW28", screens.text(R.id.txt_token))
    }
}
