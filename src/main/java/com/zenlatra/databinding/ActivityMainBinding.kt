/*
 * The private constructor takes the inflated root and looks up the five child views once, so an
 * instance can only be made through inflate.
 */
package com.zenlatra.databinding

import android.view.LayoutInflater
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlatra.R

/** The view binding of res/layout/activity_main.xml, shaped as view binding generates it. */
class ActivityMainBinding private constructor(val root: CoordinatorLayout) {
    /**
     * Each id must exist in activity_main, because a missing view fails the non-null property when
     * the binding is constructed.
     */
    val bottomNavigation: BottomNavigationView = root.findViewById(R.id.bottomNavigation)
    val emptyView: TextView = root.findViewById(R.id.emptyView)
    val fabAdd: FloatingActionButton = root.findViewById(R.id.fabAdd)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as CoordinatorLayout)
    }
}
