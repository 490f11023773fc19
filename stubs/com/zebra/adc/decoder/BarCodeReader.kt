/*
 * Stand-in for Zebra's scanner SDK, not served: a device's built-in barcode scanner. hold(barcode)
 * plays a barcode held to it; while a decode runs, its bytes and their length go to the callback.
 */
package com.zebra.adc.decoder

import android.content.Context

class BarCodeReader private constructor() {

    interface DecodeCallback {
        fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray?, reader: BarCodeReader?)
        fun onEvent(event: Int, info: Int, data: ByteArray?, reader: BarCodeReader?)
    }

    companion object {
        fun open(context: Context?): BarCodeReader? = BarCodeReader()
    }

    private var callback: DecodeCallback? = null
    private var decoding = false

    fun setDecodeCallback(callback: DecodeCallback?) {
        this.callback = callback
    }

    /**
     * Ignores both arguments and always returns 0, whereas Zebra's reader applies the parameter.
     */
    fun setParameter(num: Int, value: Int) = 0

    fun startHandsFreeDecode(mode: Int) {
        decoding = true
    }

    fun stopDecode() {
        decoding = false
    }

    fun release() {
        stopDecode()
        callback = null
    }

    fun hold(barcode: String) {
        if (decoding) {
            val data = barcode.toByteArray()
            callback?.onDecodeComplete(0, data.size, data, this)
        }
    }
}
