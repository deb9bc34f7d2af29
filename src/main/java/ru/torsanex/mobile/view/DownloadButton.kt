/*
 * A compound download control built from a view_download_button layout with an image button, a
 * circular progress view and a toggle. Each State shows a different mix of these children.
 * setState stores the state and redraws through updateUI. setProgress either fills the circle or,
 * at 100, switches to DOWNLOADED. onPauseClickListener lets the caller decide, on each toggle
 * click, whether the control moves to DOWNLOADING or PAUSE.
 */
package ru.torsanex.mobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ToggleButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import at.grabner.circleprogress.CircleProgressView
import ru.torsanex.mobile.R

class DownloadButton : FrameLayout {

    /**
     * Assigning this field directly does not redraw; setState does.
     */
    var currentState : State =
        State.DEFAULT

    /**
     * Runs inside every constructor after the super call, so the layout is inflated and the
     * DEFAULT look is drawn however the view is created. currentState is already set here because
     * it is declared above.
     */
    init {
        inflate(context, R.layout.view_download_button, this)
        isClickable = true
        val btn = findViewById<AppCompatImageView>(R.id.btn)
        btn.visibility = View.VISIBLE
        updateUI()
    }

    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr)

    /**
     * A true result from func gives DOWNLOADING and false gives PAUSE. Because setOnClickListener
     * replaces the earlier listener, only the last func passed here is used.
     */
    fun onPauseClickListener(func: () -> Boolean){
        val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
        dloadPause.setOnClickListener {
            if (func()){
                setState(State.DOWNLOADING)
            }else{
                setState(State.PAUSE)
            }
        }
    }

    fun setState(state: State){
        currentState = state
        updateUI()
    }

    fun spin(){
        findViewById<CircleProgressView>(R.id.progress).spin()
    }

    /**
     * null resets the circle to 0. Exactly 100 switches to DOWNLOADED, which hides the circle
     * instead of drawing a full ring. Any other value, for example 42, is shown as 42f, and no
     * range check is made.
     */
    fun setProgress(percent: Int?){
        if (percent == null){
            findViewById<CircleProgressView>(R.id.progress).value = 0f
        }else if(percent == 100){
            setState(State.DOWNLOADED)
        }else{
            findViewById<CircleProgressView>(R.id.progress).value = percent.toFloat()
        }
    }

    /**
     * Every branch sets the visibility of all three children. The toggle background, its checked
     * flag and the spinning are only set by some branches, so those carry over from the previous
     * state. For example, PAUSE keeps whatever icon DOWNLOADING or QUEUE set.
     */
    private fun updateUI(){
        when(currentState){
            State.DEFAULT -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.VISIBLE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.GONE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.btn).setImageResource(R.drawable.ic_file_download_gray_24dp)
            }
            // A queued item shows an indeterminate spinning circle, and the toggle turns into a
            // clear icon.
            State.QUEUE -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.GONE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.VISIBLE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.dloadPause).setBackground(ContextCompat.getDrawable(context, R.drawable.ic_clear))
                findViewById<CircleProgressView>(R.id.progress).spin()
            }
            State.WAITING_DOWNLOAD -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.GONE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.VISIBLE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.GONE
                findViewById<CircleProgressView>(R.id.progress).spin()
            }
            State.DOWNLOADING -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.GONE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.VISIBLE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.dloadPause).setBackground(ContextCompat.getDrawable(context, R.drawable.pause_icon))
                // The unchecked toggle goes with the pause icon; PAUSE marks the toggle checked
                // instead.
                findViewById<ToggleButton>(R.id.dloadPause).setChecked(false)
                findViewById<CircleProgressView>(R.id.progress).stopSpinning()
            }
            State.PAUSE -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.GONE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.VISIBLE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.dloadPause).setChecked(true)
            }
            // The image button comes back with a phone icon in place of the download icon.
            State.DOWNLOADED -> {
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.VISIBLE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.GONE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.btn).setImageResource(R.drawable.ic_phone_android_black_24dp)
            }
            // Spinning is stopped before the circle is hidden, and only the toggle stays visible,
            // with a reload icon.
            State.ERROR -> {
                findViewById<CircleProgressView>(R.id.progress).stopSpinning()
                val btn = findViewById<AppCompatImageView>(R.id.btn)
                btn.visibility = View.GONE
                val progress = findViewById<CircleProgressView>(R.id.progress)
                progress.visibility = View.GONE
                val dloadPause = findViewById<ToggleButton>(R.id.dloadPause)
                dloadPause.visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.dloadPause).setBackground(ContextCompat.getDrawable(context, R.drawable.ic_reload_blue_24dp))
            }
        }
    }

    enum class State {
        DEFAULT,
        QUEUE,
        WAITING_DOWNLOAD,
        DOWNLOADING,
        PAUSE,
        DOWNLOADED,
        ERROR
    }
}
