package online.fendetor.node.tabs

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.node.NodeProgress
import online.fendetor.node.searchView.NodeSearch
import online.fendetor.node.tabs.TabBus.NodeSearchType
import online.fendetor.node.tabs.TabBus.NodeTicket
import online.fendetor.node.topMenuBar.NodeTopMenu
import online.fendetor.node.topMenuBar.SearchFilter.NodeFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import start.Phone

@RunWith(RobolectricTestRunner::class)
class TransitTabsTest {
    /**
     * Searches depth first and returns the first TabLayout in the view tree.
     */
    private fun View.tabLayout(): TabLayout? =
        this as? TabLayout ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).tabLayout() } }

    @Test
    fun busTabShowsTheServersTicketsAndBikeTabItsJourney() {
        val phone = Phone()
        // a returning user (no intro, no registration offer) once the map shows the nearest lot
        phone.app.setCachedWizard()
        phone.app.setCachedRegTeasing()
        phone.boot()
        // Up to 40 settles of 500 ms, 20 s in all, for the lot to show.
        repeat(40) { if ("Park here" !in phone.texts()) phone.settle(500) }
        val root = phone.top as RootActivity
        // the tabs' only path in this flavor; the bus tab starts selected and loads organisation 120's tickets
        root.refreshActivity()
        phone.settle()
        assertEquals(4, root.adapterBottom.nodes.filterIsInstance<NodeTicket>().size)
        // These texts come from the tickets the server returns.
        assertTrue(phone.texts().containsAll(listOf("1440", "4.50", "0.45")))
        // the menu bar: a press and release on the profile button is its click; the filter button
        // shows the filter and a second tap hides it
        val profile = phone.find("#btn_icon")!!
        // A press and release at (1, 1) go through touch handling, not performClick.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { profile.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        phone.settle()
        assertEquals("Updating nodes (profile)", ShadowToast.getTextOfLatestToast())
        val filter = (profile.parent.parent as ViewGroup).getChildAt(1).findViewById<View>(R.id.btn_icon)
        // The first tap adds one filter node and the second removes it: [1, 0].
        assertEquals(listOf(1, 0), List(2) { filter.performClick(); phone.settle(); root.adapterTop.nodes.filterIsInstance<NodeFilter>().size })
        // the bar bound to a new row view (taken out and put back) shows its buttons again
        val bar = root.adapterTop.nodes.first { it is NodeTopMenu }
        bar.removeSelf()
        root.adapterTop.nodes.add(0, bar)
        phone.settle()
        assertTrue(phone.find("#btn_icon")!!.isShown)
        // the "from" field bound anew keeps one text watcher: a typed name starts one station search
        root.adapterTop.notifyNodeChanged(root.adapterTop.nodes.first { it is NodeSearch && it.searchType == NodeSearchType.TYPE_FROM })
        phone.settle()
        (phone.find("My position") as EditText).setText("Most")
        assertEquals(1, root.adapterBottom.nodes.filterIsInstance<NodeProgress>().size)
        // the bike tab drops the bus tab's nodes and shows the stops of its fixed journey search
        root.window.decorView.tabLayout()!!.getTabAt(2)!!.select()
        phone.settle()
        val texts = phone.texts()
        assertFalse(texts.contains("1440"))
        assertTrue(texts.toString(), texts.contains("Most SNP"))
    }
}
