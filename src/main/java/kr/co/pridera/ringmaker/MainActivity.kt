/*
 * Shows the main layout and puts a MusicListFragment in its container on first creation only;
 * after recreation the fragment manager restores the one already added.
 */
package kr.co.pridera.ringmaker

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.pridera.ringmaker.adapter.MusicListFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, MusicListFragment.newInstance(0))
                .commit()
        }
    }
}
