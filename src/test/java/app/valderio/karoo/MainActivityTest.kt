package app.valderio.karoo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Compose texts on an activity's screen, after the main looper has run what is due. */
fun screenTexts(activity: Activity): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    fun root(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    return texts
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensTheSettingsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "ValdeRio" in texts && "Speed Units" in texts)
    }
}
