/*
 * Shows three tabs, each backed by a ProductFragment created for its position, and keeps tab taps
 * and page swipes in step. onCreate applies the optional full-screen mode and sets up the toolbar
 * with an up arrow. It then adds the tabs and their icons, attaches the pager adapter, and
 * connects the two listeners that keep the selected tab and the current page matched. While it is
 * in use, the activity also publishes itself through the shared productActivityReference.
 */
package belvarel.vitaly.zakonorujie.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_product.*
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.fragments.ProductFragment
import belvarel.vitaly.zakonorujie.services.getSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.productActivityReference

/**
 * Экран, показывающий приложения автора
 */

class ProductActivity : AppCompatActivity() {

    /**
     * The array indexes match tab positions 0 to 2, in the order the tabs are added below.
     */
    private val tabIcons = intArrayOf(
        R.drawable.svg_apps,
        R.drawable.svg_law,
        R.drawable.svg_road_small)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // Устанавливаем полноэкранный вид
        val fullScreenMode = getString(R.string.FULL_SCREEN_MODE)

        if (getSharedPrefBoolean(fullScreenMode, this.applicationContext)){

            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        }

        // Устанавливаем Toolbar
        setSupportActionBar(main_toolbar)
        // Собираем Toolbar
        main_toolbar.post {

            supportActionBar!!.let {

                it.setHomeAsUpIndicator(R.drawable.svg_back_toolbar)
                it.setDisplayHomeAsUpEnabled(true)
                it.title = "Все приложения автора"

            }

        }

        // Собираем TabLayout
        productsTab.addTab(productsTab.newTab().setText("Тесты"))
        productsTab.addTab(productsTab.newTab().setText("Законы"))
        productsTab.addTab(productsTab.newTab().setText("ПДД"))

        // getTabAt returns null for a missing position, so the safe calls skip an icon instead of
        // throwing if fewer tabs exist.
        productsTab.getTabAt(0)?.setIcon(tabIcons[0])
        productsTab.getTabAt(1)?.setIcon(tabIcons[1])
        productsTab.getTabAt(2)?.setIcon(tabIcons[2])

        // Устанавливаем ViewPageAdapter
        productsPager.adapter = AppPagerAdapter(
            supportFragmentManager, 3)
        // Подключаем TabLayout к изменениям страниц ViewPager
        productsPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(productsTab))
        // Переключаем ViewPager при выборе вкладки
        productsTab.addOnTabSelectedListener(onTabSelectedListener(productsPager))
        // Устанавливаем список по умолчанию
        productsPager.currentItem = 0

    }

    // Метод с реализацией слушателя выбора пункта на TabLayout
    private fun onTabSelectedListener(pager: ViewPager) =
        object : TabLayout.OnTabSelectedListener{

            // Tab positions and pager page indexes use the same numbering, so selecting tab 2
            // shows page 2. The page-change listener moves the tab highlight back when the user
            // swipes, which closes the loop.
            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}

        }

    // При нажатии назад
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return if (item.itemId == android.R.id.home){
            finish()
            true
        }else{
            super.onOptionsItemSelected(item)
        }

    }

    // Создаем ссылку на это Activity
    override fun onResume() {
        // The reference is set on every resume but cleared only in onDestroy, so it still points
        // here while the activity is paused or stopped.
        super.onResume()
        productActivityReference = this
    }

    override fun onDestroy() {
        super.onDestroy()
        productActivityReference = null
    }

    // Адаптер для ViewPage
    private class AppPagerAdapter(
        fm: FragmentManager,
        private val pageCount: Int): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

        /**
         * A new fragment is built for each requested position. The state adapter keeps saved state
         * for pages it drops, and only the current page is moved to resumed.
         */
        override fun getItem(position: Int): Fragment {
            return ProductFragment.newFragment(position)
        }

        /**
         * The count passed in, 3, has to match the number of tabs, or some pages would have no tab
         * to select them.
         */
        override fun getCount(): Int {
            return pageCount
        }

    }

}
