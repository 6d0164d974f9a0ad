package online.fendetor.node.tabs

import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import online.fendetor.RootActivity
import online.fendetor.node.tabs.TabBus.NodeTicket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Phone

@RunWith(RobolectricTestRunner::class)
class TransitTabsTest {
    private fun View.tabLayout(): TabLayout? =
        this as? TabLayout ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).tabLayout() } }

    @Test
    fun busTabShowsTheServersTicketsAndBikeTabItsJourney() {
        val phone = Phone()
        // a returning user (no intro, no registration offer) once the map shows the nearest lot
        phone.app.setCachedWizard()
        phone.app.setCachedRegTeasing()
        phone.boot()
        repeat(40) { if ("Park here" !in phone.texts()) phone.settle(500) }
        val root = phone.top as RootActivity
        // the tabs' only path in this flavor; the bus tab starts selected and loads organisation 120's tickets
        root.refreshActivity()
        phone.settle()
        assertEquals(4, root.adapterBottom.nodes.filterIsInstance<NodeTicket>().size)
        assertTrue(phone.texts().containsAll(listOf("1440", "4.50", "0.45")))
        // the bike tab drops the bus tab's nodes and shows the stops of its fixed journey search
        root.window.decorView.tabLayout()!!.getTabAt(2)!!.select()
        phone.settle()
        val texts = phone.texts()
        assertFalse(texts.contains("1440"))
        assertTrue(texts.toString(), texts.contains("Most SNP"))
    }
}
