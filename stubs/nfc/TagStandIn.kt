/*
 * Stand-in for an NFC tag, a device: a Tag whose service keeps the message written to it, formatted
 * (NDEF) or not (NDEF_FORMATABLE). Connected from the start: Robolectric's connect() only sets a flag.
 */
package nfc

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle

class TagStandIn(private var formatted: Boolean) {

    var message: NdefMessage? = null
        private set

    private val service = object : INfcTag.Default() {
        override fun isTagUpToDate(cookie: Long) = true
        override fun isNdef(nativeHandle: Int) = formatted
        override fun formatNdef(nativeHandle: Int, key: ByteArray?): Int {
            formatted = true
            return 0
        }
        // Always keeps the message and returns 0, with none of the size or read-only failures a
        // real tag can give.
        override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?): Int {
            message = msg
            return 0
        }
    }

    val tag: Tag = (if (formatted) TagTechnology.NDEF else TagTechnology.NDEF_FORMATABLE).let { tech ->
        Tag(byteArrayOf(1, 2, 3, 4), intArrayOf(tech), arrayOf(Bundle()), 0, 0L, service)
            .apply { setConnectedTechnology(tech) }
    }
}
