// View properties for layout activity_main, as the old Kotlin Android Extensions generated them.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R

/**
 * Each property calls findViewById on every read, with no caching, and the non-null type makes a
 * read fail with an exception when the layout lacks the id.
 */
val Activity.nsv_root_main: NestedScrollView get() = findViewById(R.id.nsv_root_main)
val Activity.iv_splash: ImageView get() = findViewById(R.id.iv_splash)
val Activity.ll_moreapps_main: LinearLayout get() = findViewById(R.id.ll_moreapps_main)
val Activity.rv_moreapps_main: RecyclerView get() = findViewById(R.id.rv_moreapps_main)
/**
 * btn_start and btn_share are typed View, so a view of any class with that id fits.
 */
val Activity.btn_start: View get() = findViewById(R.id.btn_start)
val Activity.btn_promo: ImageView get() = findViewById(R.id.btn_promo)
val Activity.btn_share: View get() = findViewById(R.id.btn_share)
