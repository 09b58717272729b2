/*
 * A DividerItemDecoration whose constructor throws NullPointerException when given a null context.
 */
package kr.co.pridera.ringmaker.widget

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

class DividerDecoration(context: Context?, orientation: Int) : DividerItemDecoration(context!!, orientation)
