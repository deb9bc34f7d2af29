/*
 * A compound view that shows a title and a content line from the view_filter_item layout. The
 * title is read only from the filterTitle XML attribute, while callers set the content in code
 * through setContent. Each constructor inflates the layout and looks up both TextViews itself. The
 * one-argument constructor has no attributes, so its title stays as the layout defines it.
 */
package ru.torsanex.mobile.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import ru.torsanex.mobile.R

class FilterView : FrameLayout {

    constructor(ctx: Context) : super(ctx) {
        inflate(context, R.layout.view_filter_item, this)
        tvTitle = findViewById(R.id.tvFilterTitle)
        tvContent = findViewById(R.id.tvFilterContent)

    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inflate(context, R.layout.view_filter_item, this)
        tvTitle = findViewById(R.id.tvFilterTitle)
        tvContent = findViewById(R.id.tvFilterContent)
        initView(attrs)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr){
        inflate(context, R.layout.view_filter_item, this)
        tvTitle = findViewById(R.id.tvFilterTitle)
        tvContent = findViewById(R.id.tvFilterContent)
        initView(attrs)
    }

    private fun initView(attrs: AttributeSet){
        // The TypedArray must be recycled after reading. A missing attribute yields a null title.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.FilterView)
        setTitle(attributes.getString(R.styleable.FilterView_filterTitle))
        attributes.recycle()
    }

    fun setContent(newContent : String){
        tvContent.text = newContent
    }

    private fun setTitle(title : String?){
        tvTitle.text = title
    }

    /**
     * Both fields are assigned in every constructor right after inflation, before any setter can
     * run.
     */
    private lateinit var tvTitle : TextView
    private lateinit var tvContent : TextView
}
