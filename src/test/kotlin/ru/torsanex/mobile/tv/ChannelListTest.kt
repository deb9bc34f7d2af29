/*
 * Reads the visible rows of Steps.channelList by view id: group rows have tvGroupName and channel
 * rows tvChannelName, so local texts collects one kind at a time and skips the rest. Opening
 * Movies inserts its two channels right after it, which the mixed list of names confirms.
 * Programme names on the rows are checked against the programmes in stubs/server/data.json, and
 * logos against StubServer's /img/ requests.
 */
package ru.torsanex.mobile.tv

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torsanex.mobile.R
import ru.torsanex.mobile.Steps
import stubs.server.StubServer

/** The TV tab lists the non-empty channel groups as folders; a folder opens to its channels. */
@RunWith(RobolectricTestRunner::class)
class ChannelListTest {

    @Test
    fun showsGroupsAndChannelRows() {
        Steps.signedIn()
        val list = Steps.channelList()
        fun texts(id: Int) = list.children.mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }.toList()
        assertEquals(listOf("News", "Movies", "Kids"), texts(R.id.tvGroupName))

        Steps.row(list, R.id.tvGroupName, "Movies")!!.performClick()
        Steps.waitFor { texts(R.id.tvChannelName).isNotEmpty() }
        assertEquals(listOf("News", "Movies", "Cinema One", "Night Cinema", "Kids"),
            list.children.map { (it.findViewById<TextView>(R.id.tvGroupName) ?: it.findViewById(R.id.tvChannelName)).text.toString() }.toList())
        val programmes = Gson().fromJson(File("stubs/server/data.json").readText(), Map::class.java)["programmes"] as List<*>
        // Two programme lines match the two channels under Movies; the list itself is the failure
        // message.
        assertTrue(texts(R.id.tvEpg).toString(), texts(R.id.tvEpg).size == 2 && programmes.containsAll(texts(R.id.tvEpg)))
        // Each row shows the logo that Glide loaded over https from the stand-in
        Steps.waitFor { StubServer.requests.count { it.startsWith("/img/") } == 2 }
        list.children.mapNotNull { it.findViewById<ImageView>(R.id.ivChannel) }.forEach {
            Steps.waitFor { it.drawable is BitmapDrawable }
        }
    }
}
