/*
 * Opens the store page for the calling app's own package through a market: uri, and does nothing
 * for a null context.
 */
package kr.co.pridera.ringmaker.ringtone

import android.content.Context
import android.content.Intent
import android.net.Uri

object MarketLauncher {

    // opens this app's page in the store
    fun openMarket(context: Context?) {
        if (context == null) return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
    }
}
