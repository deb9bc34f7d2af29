/*
 * Groups channel items under a titled header that can be expanded, with a mutable expanded flag.
 */
package ru.torsanex.mobile.adapters.items

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class CategoryItem(title: String, items: MutableList<ChannelItem>, var expanded: Boolean = false) :
    ExpandableGroup<ChannelItem>(title, items)
