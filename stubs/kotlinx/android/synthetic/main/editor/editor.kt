// Stand-in for the view accessors that the Kotlin Android Extensions plugin generates from
// layout/editor.xml (the plugin does not load in kotlin-maven-plugin).
package kotlinx.android.synthetic.main.editor

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.wave.MarkerView
import kr.co.pridera.ringmaker.wave.WaveformView

/**
 * Each access calls findViewById again, whereas the plugin's generated accessors cache each view
 * per activity.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.play: ImageButton get() = findViewById(R.id.play)
val Activity.rew: ImageButton get() = findViewById(R.id.rew)
val Activity.ffwd: ImageButton get() = findViewById(R.id.ffwd)
val Activity.startmarker: MarkerView get() = findViewById(R.id.startmarker)
val Activity.endmarker: MarkerView get() = findViewById(R.id.endmarker)
val Activity.btn_start_add: Button get() = findViewById(R.id.btn_start_add)
val Activity.btn_start_minus: Button get() = findViewById(R.id.btn_start_minus)
val Activity.btn_end_add: Button get() = findViewById(R.id.btn_end_add)
val Activity.btn_end_minus: Button get() = findViewById(R.id.btn_end_minus)
val Activity.waveform: WaveformView get() = findViewById(R.id.waveform)
val Activity.starttext: TextView get() = findViewById(R.id.starttext)
val Activity.endtext: TextView get() = findViewById(R.id.endtext)
val Activity.ad_view: AdView get() = findViewById(R.id.ad_view)
val Activity.txtv_info: TextView get() = findViewById(R.id.txtv_info)
