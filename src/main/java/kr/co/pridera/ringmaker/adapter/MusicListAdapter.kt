/*
 * Shows a list of RingModel entries in a RecyclerView, one row per item, with a folder label, a
 * file name and a type icon, and supports text filtering. The list passed to the constructor is
 * the one displayed. A copy taken at construction is what filter searches, and filter refills the
 * displayed list from it. Each row's right area forwards a click to the supplied menu listener
 * along with that row's item.
 */
package kr.co.pridera.ringmaker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.ArrayList
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.log.ErrorLogger
import kr.co.pridera.ringmaker.model.RingModel
import kr.co.pridera.ringmaker.ringtone.FileUtil

class MusicListAdapter(mContext: Context, private val mFilterArrSrc: ArrayList<RingModel>,
                       val mOnMoreClickListener: MusicListFragment.Companion.OnItemMenuListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG: String = MusicListAdapter::class.java.simpleName
    /**
     * Snapshot of the items at construction; items added to the passed list afterwards are never
     * searched by filter.
     */
    private val mAllArrSrc = ArrayList<RingModel>()

    init {
        mAllArrSrc.addAll(mFilterArrSrc)
    }

    override fun getItemCount() = mFilterArrSrc.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is MusicViewHolder) {
                val item = mFilterArrSrc[position]

                // The path label is the item's parent folder, trimmed by the private getFileName
                // below.
                holder.pathView.text = getFileName(getParentPath(item.path))
                holder.fileNameView.text = FileUtil.getFileName(item.path)

                // Icon precedence is playable, then favorite, then selected; an item with several
                // flags gets the icon of the first match.
                if (item.isPlayable) {
                    holder.iconView.setImageResource(R.drawable.ic_music)
                } else if (item.isFavorite) {
                    holder.iconView.setImageResource(R.drawable.ic_alarm)
                } else if (item.isSelected) {
                    holder.iconView.setImageResource(R.drawable.ic_ring)
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_music)
                }

                holder.rightLayout.setOnClickListener { mOnMoreClickListener.showItemMenu(holder.rightLayout, item) }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(TAG, e)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView = inflater.inflate(R.layout.music_list_unit, parent, false)
        return MusicViewHolder(rowView)
    }

    @Throws(Exception::class)
    fun filter(query: String) {
        // Matching is a case-insensitive substring test on album, artist or title, and each field
        // is skipped when null. For example, the query "Rock" matches the artist "Classic rock".
        // An empty query restores every item. The displayed list is cleared and refilled in place,
        // then the whole view is redrawn.
        val lowerQuery = query.toLowerCase()
        mFilterArrSrc.clear()
        if (lowerQuery.isEmpty()) {
            mFilterArrSrc.addAll(mAllArrSrc)
        } else {
            for (songModel in mAllArrSrc) {
                if (songModel.album != null && songModel.album!!.toLowerCase().contains(lowerQuery) ||
                        songModel.artist != null && songModel.artist!!.toLowerCase().contains(lowerQuery) ||
                        songModel.title != null && songModel.title!!.toLowerCase().contains(lowerQuery)) {
                    mFilterArrSrc.add(songModel)
                }
            }
        }
        notifyDataSetChanged()
    }

    @Throws(Exception::class)
    fun getItem(i: Int) = mFilterArrSrc[i]

    private fun getFileName(s: String?): String {
        if (s != null) {
            // Drops everything up to and including the first slash. With no slash, indexOf gives
            // -1, so index 0 keeps the whole string. For example, "/storage/Music" becomes
            // "storage/Music".
            val index = s.indexOf("/") + 1
            val fileName = s.substring(index)
            if (fileName != null) {
                return fileName
            }
        }
        return ""
    }

    /**
     * A path with no parent, such as a bare file name, yields an empty string.
     */
    private fun getParentPath(path: String) = File(path).parent ?: ""

    class MusicViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val fileNameView: TextView = convertView.findViewById(R.id.row_file_name)
        val pathView: TextView = convertView.findViewById(R.id.row_path)
        val iconView: ImageView = convertView.findViewById(R.id.imgv_type)
        val rightLayout: RelativeLayout = convertView.findViewById(R.id.rlayout_right)
    }
}
