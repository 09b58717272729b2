/*
 * Gives each row view a RecyclerView attaches a click listener that reports the row's adapter
 * position to the single listener set through setOnItemClickListener.
 */
package kr.co.pridera.ringmaker.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a click on a RecyclerView row with its adapter position
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    private var listener: OnItemClickListener? = null

    init {
        // Only rows attached after addTo get a click listener, so it must be called before rows
        // are laid out.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener { v ->
                    listener?.onItemClick(recyclerView, recyclerView.getChildAdapterPosition(v), v)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener): ItemClickSupport {
        this.listener = listener
        return this
    }

    interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView, position: Int, v: View)
    }

    companion object {
        fun addTo(view: RecyclerView) = ItemClickSupport(view)
    }
}
