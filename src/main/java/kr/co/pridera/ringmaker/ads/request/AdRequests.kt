/*
 * Builds a new default AdRequest, with nothing added, on each call.
 */
package kr.co.pridera.ringmaker.ads.request

import com.google.android.gms.ads.AdRequest

object AdRequests {

    fun createAdRequest(): AdRequest = AdRequest.Builder().build()
}
