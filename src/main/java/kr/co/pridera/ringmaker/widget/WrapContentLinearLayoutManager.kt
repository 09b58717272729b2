/*
 * Adds nothing to LinearLayoutManager; it only passes the context through.
 */
package kr.co.pridera.ringmaker.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class WrapContentLinearLayoutManager(context: Context?) : LinearLayoutManager(context)
