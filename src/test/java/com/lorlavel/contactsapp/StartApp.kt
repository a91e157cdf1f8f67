/*
 * Starts the app's launcher activity under Robolectric, after handing HostFixture the lines of the
 * file named by -Dcontacts. It waits on HostFixture.settle until the search hint changes, then
 * idles the main looper for one second. It binds every adapter position to print the rows, then
 * draws the decor view into a bitmap and saves it as a PNG.
 */
package com.lorlavel.contactsapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric (its host here), as the launcher would:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dcontacts=FILE -Dpng=FILE
 * FILE of contacts: one a line, "name, number, account type, account name" (empty number: none).
 * Prints the rows the list shows and the search hint, and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // A missing property makes error throw, so the test fails before anything starts.
        val contactsFile = File(System.getProperty("contacts") ?: error("name the contacts file: -Dcontacts=FILE"))
        val png = File(System.getProperty("png") ?: error("name the PNG to write: -Dpng=FILE"))
        HostFixture.fill(HostFixture.start(), contactsFile.readLines())

        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val searchView = activity.findViewById<SearchView>(R.id.searchView)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The check given to settle compares against this hint, read right after setup, so it
        // turns true once the activity has replaced the hint.
        val hintBefore = searchView.queryHint
        HostFixture.settle { searchView.queryHint != hintBefore }
        // This runs main-looper tasks that fall due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("Search hint: ${searchView.queryHint}")
        val adapter = list.adapter!!
        println("${adapter.itemCount} rows:")
        for (position in 0 until adapter.itemCount) {
            // Every position gets a fresh holder rather than the list's laid-out children, so rows
            // below the screen are printed too.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            // A view that is not VISIBLE counts as empty, so it drops out of the joined row.
            fun text(id: Int) = holder.itemView.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text ?: ""
            if (text(R.id.tvGroupName).isNotEmpty()) println(text(R.id.tvGroupName))
            // For example, name "Ann", number "555" and a hidden extra give "  Ann  |  555".
            println("  " + listOf(text(R.id.tvContactName), text(R.id.tvPhoneNumber), text(R.id.tvMoreInfo))
                .filter { it.isNotEmpty() }.joinToString("  |  "))
        }

        val screen = activity.window.decorView
        // EXACTLY specs keep the decor view at its current window size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screen.height, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, screen.width, screen.height)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        png.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
