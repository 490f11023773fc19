/*
 * Shows a full-screen ZXing camera preview and returns the first decoded barcode to the activity
 * that started it for a result. The camera runs only between onResume and onPause, and the result
 * handler is set again on each resume.
 */
package cyvanor.com.tokencreator2.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class SimpleScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    companion object {
        /**
         * EXTRA_RESULT is 0 when a barcode was read and 1 when the user backed out; EXTRA_BARCODE
         * is filled only in the first case.
         */
        const val EXTRA_RESULT = "extra_result"
        const val EXTRA_BARCODE = "extra_barcode"
    }

    private lateinit var scannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerView = ZXingScannerView(this)
        setContentView(scannerView)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun handleResult(result: Result) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, 0).putExtra(EXTRA_BARCODE, result.text))
        finish()
    }

    /**
     * Back still hands the caller an intent, with RESULT_CANCELED and EXTRA_RESULT 1.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_RESULT, 1))
        finish()
    }
}
