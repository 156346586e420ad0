package belvarel.vitaly.zakonorujie.activities

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Keeps the pager in step with the tabs: selecting a tab moves the pager to the same index.
 */
class PagerTabSelectedListener(
    private val pager: ViewPager
) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        pager.currentItem = tab.position
    }
}
