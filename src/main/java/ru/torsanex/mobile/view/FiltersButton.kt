/*
 * An image button that swaps between a normal filter icon and an active one. Each constructor sets
 * the normal icon and a transparent selector background. Changing isActive stores the value and
 * redraws the icon through update.
 */
package ru.torsanex.mobile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import ru.torsanex.mobile.R

class FiltersButton : ImageButton{

    /**
     * The initial false does not go through the setter, so the constructors set the normal icon
     * directly. Later writes always redraw, even when the value does not change.
     */
    var isActive: Boolean = false
        set(value) {
            field = value
            update()
        }

    constructor(ctx: Context) : super(ctx) {
        this.setImageResource(R.drawable.ic_filters)
        this.setBackgroundResource(R.drawable.selector_transparent_gray)
    }
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        this.setImageResource(R.drawable.ic_filters)
        this.setBackgroundResource(R.drawable.selector_transparent_gray)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle) {
        this.setImageResource(R.drawable.ic_filters)
        this.setBackgroundResource(R.drawable.selector_transparent_gray)
    }

    private fun update(){
        if (isActive){
            this.setImageResource(R.drawable.ic_filters_active)
        }else{
            this.setImageResource(R.drawable.ic_filters)
        }
    }
}
