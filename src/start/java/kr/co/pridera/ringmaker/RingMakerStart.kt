/*
 * Host is registered and filled with the folder's audio files and two contacts before MainActivity
 * is built; the run then waits for the list fragment's adapter, prints its rows and draws the
 * decor view into a PNG.
 */
package kr.co.pridera.ringmaker

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kr.co.pridera.ringmaker.adapter.MusicListFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs RingMaker under Robolectric as the launcher would, with the audio files of the folder
 * -Daudio.dir in the media stand-in; prints the rows the list shows and saves a screenshot (-Dscreenshot).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RingMakerStart {

    @Test
    fun start() {
        Host.register()
        // Without -Daudio.dir the run stops with that hint; a path that is not a readable folder
        // makes listFiles return null, and the !! throws.
        val folder = File(System.getProperty("audio.dir") ?: error("name a folder of audio files: -Daudio.dir=<folder>"))
        folder.listFiles()!!.filter { it.isFile }.forEach { Host.addAudio(it) }
        Host.addContact("Kim Minji", "010-1234-5678", "minji@example.com")
        Host.addContact("Lee Junho", "010-8765-4321", "junho@example.com")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as MusicListFragment
        // The adapter is set only after the fragment has loaded, so the run waits until it is
        // non-null instead of reading it straight after setup.
        Host.idleUntil { fragment.adapter != null }
        val adapter = fragment.adapter!!
        for (i in 0 until adapter.itemCount) {
            val row = adapter.getItem(i)
            println("${i + 1}. ${row.title}  ${row.path}")
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File(System.getProperty("screenshot", "target/screenshot.png"))
        // PNG is lossless, so the quality of 100 is ignored; the file's folder must already exist,
        // because outputStream does not create it.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
