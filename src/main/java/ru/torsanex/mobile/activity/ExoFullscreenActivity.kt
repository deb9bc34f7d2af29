/*
 * Plays a stream or local video full screen in an ExoFragment, built from the intent's URL, start
 * position and local-video flag. The window stays awake and has no title, status or navigation
 * bars. Back or the fragment's full-screen click returns startPosition to the caller under
 * EXO_POSITION with RESULT_OK.
 */
package ru.torsanex.mobile.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import ru.torsanex.mobile.activity.base.SundukFragmentActivity
import ru.torsanex.mobile.fragment.ExoFragment
import ru.torsanex.mobile.utils.BundleIds

class ExoFullscreenActivity : SundukFragmentActivity(), ExoFragment.OnExoFragmentListener {

    var exoFragment: ExoFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With sticky immersive mode, a swipe shows the navigation bar only briefly before it
        // hides again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // After recreation the fragment manager restores the fragment, so exoFragment stays null.
        // onBackPressed reads fragment instead.
        if (savedInstanceState == null) {
            exoFragment = ExoFragment
                .getInstance(
                    intent.getStringExtra(BundleIds.CHANNEL_URL),
                    intent.getLongExtra(BundleIds.EXO_POSITION, 0L),
                    intent.getBooleanExtra(BundleIds.IS_LOCAL_VIDEO, false)
                )
            fragment = exoFragment!!
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the keep-awake flag that onCreate added.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onFullScreenClick() {
        onBackPressed()
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The cast throws ClassCastException if fragment is not an ExoFragment.
        intent.putExtra(BundleIds.EXO_POSITION, (fragment as ExoFragment).startPosition)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
