/*
 * Runs a four-page intro carousel whose pages come from IntroScreenDefinition entries, shown in a
 * ViewPager linked to a TabLayout of indicators. The tab strip is the single source of position:
 * the back and next buttons and the system back key all select the neighbouring tab, and each tab
 * selection re-runs setButtonsVisibility to swap between the next and finish buttons and to show
 * or hide back. The finish button ends the activity with RESULT_OK.
 */
package online.fendetor

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import online.fendetor.node.parkingapp.IntroScreenDefinition
import online.fendetor.node.parkingapp.NodeViewPagerAdapter

class IntroActivity : BaseActivity() {

    private lateinit var pagerAdapter: NodeViewPagerAdapter

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout

    private lateinit var backBtn: Button
    private lateinit var nextBtn: Button
    private lateinit var finishBtn: Button

    private lateinit var root: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.node_intro_tabs)

        root = findViewById(R.id.root)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.introPager)
        backBtn = findViewById(R.id.backButton)
        nextBtn = findViewById(R.id.nextButton)
        finishBtn = findViewById(R.id.finishButton)

        // Starts in the first-page state, with next visible and finish hidden.
        setNextButtonVariant()
        setPrevButton()

        val definitions = arrayOf(
                IntroScreenDefinition(app, R.drawable.ic_frw_welcome_r, getString(R.string.intro_first_title), getString(R.string.intro_first_desc)),
                IntroScreenDefinition(app, R.drawable.ic_frw_residential_parking_r, getString(R.string.intro_second_title), getString(R.string.intro_second_desc)),
                IntroScreenDefinition(app, R.drawable.ic_frw_everything_on_map_r, getString(R.string.intro_third_title), getString(R.string.intro_third_desc)),
                IntroScreenDefinition(app, R.drawable.ic_frw_location_access_r, getString(R.string.intro_fourth_title), getString(R.string.intro_fourth_desc)))

        // The page count, and so the number of tabs, comes from this list, so adding a definition
        // adds a page with no other change needed.
        pagerAdapter = NodeViewPagerAdapter(definitions.toList())
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = 0

        // This listener only refreshes the buttons on each tab selection.
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                setButtonsVisibility()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // Must run before disableTabChildrenListeners, because this call creates the tab views
        // that the touch blocking walks over.
        tabLayout.setupWithViewPager(viewPager)

        backBtn.setOnClickListener { goToPrevScreen() }
        nextBtn.setOnClickListener { goToNextScreen() }
        finishBtn.setOnClickListener {  }

        disableTabChildrenListeners()
    }

    // Tab indicators consume all touches so pages can only be changed with the buttons
    private fun disableTabChildrenListeners() {
        // The first child of TabLayout is the strip that holds one view per tab.
        val vg = tabLayout.getChildAt(0) as LinearLayout
        val childCount = vg.childCount

        for (i in 0 until childCount) {
            val child = vg.getChildAt(i)
            child.setOnTouchListener { _, _ -> true }
        }
    }

    private fun setButtonsVisibility() {
        // getTabAt returns null outside the tab range. With 4 tabs, position 3 asks for tab 4,
        // gets null and switches to the finish variant, while position 0 asks for tab -1 and hides
        // back.
        val nextTab = findViewById<TabLayout>(R.id.tabs).getTabAt(findViewById<TabLayout>(R.id.tabs).selectedTabPosition + 1)
        val prevTab = findViewById<TabLayout>(R.id.tabs).getTabAt(findViewById<TabLayout>(R.id.tabs).selectedTabPosition - 1)

        when (nextTab == null) {
            true -> setFinishButtonVariant()
            false -> setNextButtonVariant()
        }
        when (prevTab == null) {
            true -> backBtn.setGone()
            false -> backBtn.setVisible()
        }
    }

    private fun setFinishButtonVariant() {
        finishBtn.setVisible()
        nextBtn.setGone()
        // Replaces the listener set in onCreate, so finishing happens only once the last page has
        // been reached.
        finishBtn.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
            overridePendingTransition(0, android.R.anim.fade_out)
        }
    }

    private fun setNextButtonVariant() {
        // Tints the arrow white before it is attached as the right-hand drawable of next.
        val arrowDrawable = app.resources.getDrawable(R.drawable.arrow_black_short, null)
        arrowDrawable.setTint(ContextCompat.getColor(this, R.color.white))

        nextBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null)
        finishBtn.setGone()
        nextBtn.setVisible()
    }

    private fun setPrevButton() {
        val arrowDrawable = AppCompatResources.getDrawable(this, R.drawable.arrow_black_short_left)!!
        // Wrapping lets DrawableCompat apply the tint across API levels. The non-null assertion
        // above throws if the resource cannot be loaded.
        val wrappedDrawable = DrawableCompat.wrap(arrowDrawable)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, R.color.colorTextDarkGrey))

        backBtn.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null)
    }

    private fun goToPrevScreen() {
        // On the first tab the lookup is null and the safe call makes the click do nothing.
        findViewById<TabLayout>(R.id.tabs).getTabAt(findViewById<TabLayout>(R.id.tabs).selectedTabPosition - 1)?.select()
    }

    private fun goToNextScreen() {
        findViewById<TabLayout>(R.id.tabs).getTabAt(findViewById<TabLayout>(R.id.tabs).selectedTabPosition + 1)?.select()
    }

    override fun onBackPressed() {
        // On the first page back leaves the activity as usual, and on any other page it steps back
        // one page.
        when (viewPager.currentItem) {
            0 -> super.onBackPressed()
            else -> goToPrevScreen()
        }
    }

}
