/*
 * Starts out showing the default favourite icon, and setActive switches between the active and
 * default drawables.
 */
package ru.torsanex.mobile.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import ru.torsanex.mobile.R

class FavoriteVideoOnOff : AppCompatImageView {

    constructor(ctx: Context) : super(ctx) {
        setActive(false)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        setActive(false)
    }

    /**
     * Only the image changes; the view keeps no active flag, so callers must track the state
     * themselves.
     */
    fun setActive(active: Boolean) {
        if (active) {
            this.setImageResource(R.drawable.ic_favourite_active)
        } else {
            this.setImageResource(R.drawable.ic_favourite_default)
        }
    }
}
