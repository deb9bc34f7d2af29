/*
 * Video detail record that can travel inside an Android Parcel, adding length, credits and two
 * nested lists to BaseVideo. writeToParcel writes the fields in a fixed order, and the private
 * constructor reads them back in that same order. The two must therefore change together.
 */
package ru.torsanex.mobile.pojo

import android.os.Parcel
import android.os.Parcelable

class VideoDetails(
    val lenght: Double,
    val director: String,
    val scenario: String,
    val actors: String,
    val studio: String,
    val videos: List<Videos>,
    val genres: List<IdNameValue>
) : BaseVideo(), Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoDetails> = object : Parcelable.Creator<VideoDetails> {
            override fun createFromParcel(parcel: Parcel) = VideoDetails(parcel)
            override fun newArray(size: Int): Array<VideoDetails?> = arrayOfNulls(size)
        }
    }

    /**
     * Each list arrives as a count followed by that many items, so repeat(readInt()) rebuilds it;
     * a count of 2 means two Videos.CREATOR reads.
     */
    private constructor(parcel: Parcel) : this(
        lenght = parcel.readDouble(),
        director = parcel.readString(),
        scenario = parcel.readString(),
        actors = parcel.readString(),
        studio = parcel.readString(),
        videos = ArrayList<Videos>().apply { repeat(parcel.readInt()) { add(Videos.CREATOR.createFromParcel(parcel)) } },
        genres = ArrayList<IdNameValue>().apply { repeat(parcel.readInt()) { add(IdNameValue.CREATOR.createFromParcel(parcel)) } }
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lenght)
        parcel.writeString(director)
        parcel.writeString(scenario)
        parcel.writeString(actors)
        parcel.writeString(studio)
        // The size goes first so the reader knows how many entries to pull before the genres
        // begin.
        parcel.writeInt(videos.size)
        videos.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeInt(genres.size)
        genres.forEach { it.writeToParcel(parcel, 0) }
    }
}
