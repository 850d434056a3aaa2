package app.valderio.karoo

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The `valderio` field started on the Karoo system stand-in at [width]×[height] px, as the device starts it. */
class FieldView(private val h: Harness, private val width: Int, private val height: Int) : AutoCloseable {
    private val started = h.karoo.startView(h.extension, h.extension.types.single(), width, height)

    /** Runs the main looper on, a step at a time, until the newest view sent satisfies [ready]. */
    fun await(timeoutMs: Long = 10_000, step: Long = 100, ready: (View) -> Boolean): View {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            val view = started.second.views.lastOrNull()?.apply(h.context, FrameLayout(h.context))
            if (view != null && ready(view)) return view.also { it.layout(0, 0, width, height) }
            check(System.currentTimeMillis() < deadline) { "timed out; texts ${view?.let(::texts)}" }
            Thread.sleep(10)
        }
    }

    override fun close() = started.first.cancel()
}

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

fun image(view: View, description: String): Bitmap? = views(view)
    .firstOrNull { it is ImageView && it.contentDescription == description }
    ?.let { ((it as ImageView).drawable as BitmapDrawable).bitmap }

/** How many pixels of [bitmap] are painted at all. */
fun painted(bitmap: Bitmap) = (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> bitmap.getPixel(x, y) ushr 24 != 0 } }
