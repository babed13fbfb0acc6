// Stand-in for an NFC tag, which can't be had here: holding it to the phone hands it to the
// activity that enabled foreground dispatch, while that activity is resumed, through the
// PendingIntent it gave, as the system's dispatch does (Robolectric's NFC adapter keeps it).
package stubs

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import com.calsanor.uniplugin_bluetooth.util.ByteUtil
import org.robolectric.Shadows.shadowOf

object NfcTag {
    fun hold(context: Context, idHex: String) {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(context))
        if (adapter.enabledActivity?.isResumed != true) return
        val tag = Tag.createMockTag(ByteUtil.hex2bytes(idHex), IntArray(0), arrayOf(), 0L)
        adapter.intent.send(context, 0, Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }
}
