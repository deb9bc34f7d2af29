/*
 * Holds one channel's display fields for the list, built either from a Channel record or from a
 * Parcel. The secondary constructor maps server integer flags to booleans. writeToParcel and
 * CREATOR must keep the same field order so items survive being passed between Android components.
 */
package ru.torsanex.mobile.adapters.items

import android.os.Parcel
import android.os.Parcelable

import ru.torsanex.mobile.pojo.Channel

class ChannelItem(
    var channelId: String = "",
    var channelName: String = "",
    var epgName: String = "",
    var channelIcon: String = "",
    var haveArchive: Boolean = false,
    var `protected`: Boolean = false,
) : Parcelable {

    /**
     * A flag counts as true only when it equals 1, so 0 or 2 both give false.
     */
    constructor(channel: Channel) : this() {
        channelId = channel.id
        channelName = channel.name
        epgName = channel.epg_progname
        channelIcon = channel.getHttpsUrl()
        haveArchive = channel.have_archive == 1
        `protected` = channel.protected == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(channelId)
        parcel.writeString(channelName)
        parcel.writeString(epgName)
        parcel.writeString(channelIcon)
        // Booleans are stored as ints; createFromParcel turns any nonzero value back into true.
        parcel.writeInt(if (haveArchive) 1 else 0)
        parcel.writeInt(if (`protected`) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ChannelItem> {
        override fun createFromParcel(parcel: Parcel): ChannelItem {
            // Reads follow the exact order of writeToParcel; the !! throws if a string slot holds
            // null.
            return ChannelItem(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ChannelItem?> {
            return arrayOfNulls(size)
        }
    }
}
