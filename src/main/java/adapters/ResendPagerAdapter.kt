/*
 * Maps a tab position to a page key, 0 to "skud" and 1 to "telegram". createFragment hands the key
 * to a new ResultsFragment, and getPageTitle turns it into the tab label.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.employer.ResultsFragment

/** The two tabs of ManageResendFragment: results kept for the SKUD server and for Telegram. */
class ResendPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val pages = listOf("skud", "telegram")

    override fun getItemCount() = pages.size

    override fun createFragment(position: Int): Fragment = ResultsFragment(pages[position])

    fun getPageTitle(position: Int): CharSequence = if (pages[position] == "skud") "СКУД" else "Telegram"
}
