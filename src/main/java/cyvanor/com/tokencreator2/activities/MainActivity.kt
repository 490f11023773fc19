/*
 * Shows one screen at a time in R.id.container, switched by two tabs, and passes discovered NFC
 * tags to it. Foreground dispatch is turned on in onResume and off in onPause. While the activity
 * is in front, each tag comes to this same single-top instance through onNewIntent. From there it
 * goes to the shown fragment if that fragment implements NfcIntentHandler.
 */
package cyvanor.com.tokencreator2.activities

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import cyvanor.com.tokencreator2.NfcIntentHandler
import cyvanor.com.tokencreator2.R
import cyvanor.com.tokencreator2.fragments.ReadTagFragment
import cyvanor.com.tokencreator2.fragments.WriteTokenFragment

class MainActivity : AppCompatActivity() {

    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.addTab(tabs.newTab().setText(R.string.tab_write_token))
        tabs.addTab(tabs.newTab().setText(R.string.tab_read_tag))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A new fragment is built on every selection, so switching tabs does not keep what
                // a screen held.
                show(if (tab.position == 0) WriteTokenFragment.newInstance() else ReadTagFragment.newInstance())
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Only on a fresh start, because after recreation the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null) show(WriteTokenFragment.newInstance())
    }

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP makes a tag reach this running instance through onNewIntent instead of
        // starting a new activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Null filters and tech lists send every tag here; without NFC hardware the adapter is
        // null and nothing is enabled.
        nfcAdapter?.enableForegroundDispatch(this,
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
    }

    /**
     * A fragment that does not implement NfcIntentHandler drops the intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        (supportFragmentManager.findFragmentById(R.id.container) as? NfcIntentHandler)?.onNewIntent(intent)
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
