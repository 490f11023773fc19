package cyvanor.com.tokencreator2

object SynthIds {
    object SynthViewIds {
        val txt_token = R.id.txt_token
        val btn_scan_qrcode = R.id.btn_scan_qrcode
        val btn_create_token = R.id.btn_create_token
        val txt_mime_validity = R.id.txt_mime_validity
        val txt_content_value = R.id.txt_content_value
    }
}
