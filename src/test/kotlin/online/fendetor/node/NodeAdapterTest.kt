/*
 * Two NodeAdapter lists are put on screen in a Robolectric activity, and each test reads back what
 * the RecyclerView shows after idling the main looper. The first test adds nodes, updates them
 * with and without a payload, removes them, moves one to the other list, and checks that bulk
 * removals the adapter cannot report are refused. The second test checks that a NodeIntroTabs row
 * picks its first tab when bound, moves on through its next button, and unselects its tabs when
 * bound again or removed.
 */
package online.fendetor.node

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.parkingapp.IntroDefinition
import online.fendetor.node.parkingapp.NodeIntroTabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeAdapterTest {
    @Test
    fun nodesAreAddedUpdatedWithPayloadsAndRemovedInBothLists() {
        val app = RuntimeEnvironment.getApplication() as App
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val top = NodeAdapter()
        val bottom = NodeAdapter()
        // two lists on screen, as RootActivity's top and bottom
        val lists = listOf(top, bottom).map { ad -> RecyclerView(a).apply { layoutManager = LinearLayoutManager(a); adapter = ad } }
        // Each list gets a height of 0 and a weight of 1, so the two share the activity's height
        // equally.
        a.setContentView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; lists.forEach { addView(it, LinearLayout.LayoutParams(-1, 0, 1f)) } })
        // The looper is idled for 500 ms so that pending notifications and animations finish
        // before the children are read; they are sorted by their top edge to give screen order.
        fun shown(i: Int): List<String> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val rv = lists[i]
            // A row is either a bare TextView or a layout whose title view is R.id.title.
            return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
                .map { (it as? TextView ?: it.findViewById(R.id.title)).text.toString() }
        }
        val (n1, n2, n3, n4) = listOf("one", "two", "three", "four").map { NodeTest(app, it) }
        top.nodes.add(n1)
        top.nodes.add(n2)
        // Inserting at index 0 puts the message above "one" and "two".
        top.nodes.add(0, NodeInfoMessage(app, R.drawable.ic_error, "failed"))
        bottom.nodes.addAll(listOf(n3, n4))
        assertEquals(listOf("failed", "one", "two"), shown(0))
        assertEquals(listOf("three", "four"), shown(1))
        // a payload updates the bound view in place; none rebinds it whole
        n1.notifyChanged(1)
        // n3 is held only by bottom, so notifying it through top changes nothing on screen:
        // "three" stays unmarked.
        top.notifyNodeChanged(n3, 1)
        bottom.notifyNodeChanged(n4, 1)
        assertEquals(listOf("failed", "* one", "two"), shown(0))
        assertEquals(listOf("three", "* four"), shown(1))
        // Without a payload the row is bound whole again, which drops the "* " mark.
        top.notifyNodeChanged(n1)
        assertEquals(listOf("failed", "one", "two"), shown(0))
        // a removed node belongs to no list (removing it again does nothing) and may join the other one
        n1.removeSelf()
        top.nodes.removeAll(listOf(n2, n3))
        assertEquals(listOf("failed"), shown(0))
        // n1 is already detached, so this second call leaves both lists as they are.
        n1.removeSelf()
        bottom.nodes.add(0, n1)
        assertEquals(listOf("one", "three", "* four"), shown(1))
        bottom.nodes.clear()
        // n3 was already cleared from bottom, so neither call adds a row or throws.
        n3.removeSelf()
        n3.notifyChanged(1)
        assertEquals(listOf<String>(), shown(1))
        // changes the lists could not report to the screen are refused
        assertThrows(IllegalStateException::class.java) { top.nodes.retainAll(listOf(n1)) }
        assertThrows(IllegalStateException::class.java) { top.nodes.removeIf { true } }
        assertEquals(listOf("failed"), shown(0))
    }

    @Test
    fun introTabsRowUnselectsItsTabWhenBoundAnewOrUnbound() {
        val app = RuntimeEnvironment.getApplication() as App
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mgr = object : NodeManagement {
            override val adapterTop = NodeAdapter()
            override val adapterBottom = NodeAdapter()
            override val app = app
        }
        val defs = List(2) { object : IntroDefinition(mgr) {} }
        // With no item animator, changes apply at once rather than through animations.
        val rv = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a); itemAnimator = null; adapter = mgr.adapterBottom }
        a.setContentView(rv)
        fun selected(): List<Boolean> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            return defs.map { it.isSelected }
        }
        val node = NodeIntroTabs(app, defs, View.VISIBLE)
        mgr.adapterBottom.nodes.add(node)
        assertEquals(listOf(true, false), selected())
        rv.findViewById<View>(R.id.nextButton).performClick()
        assertEquals(listOf(false, true), selected())
        // a full rebind starts again on the first tab; a removed row leaves no tab selected
        mgr.adapterBottom.notifyNodeChanged(node)
        assertEquals(listOf(true, false), selected())
        mgr.adapterBottom.nodes.clear()
        assertEquals(listOf(false, false), selected())
    }
}
