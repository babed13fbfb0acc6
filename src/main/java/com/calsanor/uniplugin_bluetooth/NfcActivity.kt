/*
 * Reads NFC tag IDs in the foreground and passes them to the JavaScript callback stored in
 * NfcManager. While the activity is resumed it enables foreground dispatch, so a scanned tag comes
 * back to this same activity through onNewIntent. Dispatch is turned off again in onPause. During
 * the resumed period it also publishes a weak reference to itself, which lets the plugin module
 * close it.
 */
package com.calsanor.uniplugin_bluetooth

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calsanor.uniplugin_bluetooth.util.NfcManager

import java.lang.ref.WeakReference

class NfcActivity : AppCompatActivity() {


    // Null on a device without NFC hardware; the activity then opens but reads no tags.
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set in onCreate, which always runs before onResume uses it.
     */
    private lateinit var pendingIntent: PendingIntent

    private val TAG = "NfcActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate")
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Tag intents are delivered back to this activity through onNewIntent
        val intent =
            Intent(this, javaClass).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        // FLAG_MUTABLE is needed because the system adds the tag extras to this intent when it
        // fires.
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent")
        // Intents that carry no tag are ignored.
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        val cardId = tag.id
        // The ID is written as uppercase hex, so the bytes 0x04, 0xA2 become "04A2".
        val cardIdStr = bytesToHex(cardId)
        Log.e(TAG, "cardId = $cardIdStr")
        val result = JSONObject()
        result["result"] = 1
        result["cardID"] = cardIdStr
        NfcManager.callback?.invokeAndKeepAlive(result)
        Log.e(TAG, "result = ${JSON.toJSONString(result)}")
    }

    override fun onResume() {
        super.onResume()
        // A weak reference means the manager does not keep a destroyed activity alive.
        NfcManager.mCurrentActivity = WeakReference(this)
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause so that nfcFinish only ever finishes a resumed activity.
        NfcManager.mCurrentActivity = null
        nfcAdapter?.disableForegroundDispatch(this)
    }


    private fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02X".format(it) }
    }

    companion object {
        fun intentStart(activity: Activity) {
            activity.startActivity(Intent(activity, NfcActivity::class.java))
        }
    }
}
