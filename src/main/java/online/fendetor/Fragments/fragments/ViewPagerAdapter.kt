/*
 * Hands a pager fragments in addFragment order; getItem and getCount read that list directly, so
 * position n is the n-th fragment added.
 */
package online.fendetor.Fragments.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter (fm: FragmentManager, ctx: Context) : FragmentStatePagerAdapter(fm){

    private val tabIcons : ArrayList<Int> = arrayListOf()
    private val fragments: ArrayList<Fragment> = arrayListOf()
    private val ctx = ctx
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Each call appends to both lists together, so each icon keeps the same index as its fragment.
     */
    fun addFragment (fragment: Fragment, tabIcon : Int){
        fragments.add(fragment)
        tabIcons.add(tabIcon)
    }
}
