/*
 * Single playable entry with id, title, format, viewed flag and length, made Parcelable so it can
 * be nested inside VideoDetails parcels.
 */
package ru.torsanex.mobile.pojo

import android.os.Parcel
import android.os.Parcelable

class Videos(
        val id: String,
        val title: String,
        val format: String,
        val viewed: String,
        val lenght: Double
) : Parcelable {

    /**
     * Any value other than the string "0" counts as viewed, so "1" and "2" both return true.
     */
    fun isViewed() = viewed != "0"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Videos> {
            // Arguments are read in constructor order, matching writeToParcel: four strings, then
            // the double.
            override fun createFromParcel(parcel: Parcel): Videos = Videos(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readDouble()
            )

            override fun newArray(size: Int): Array<Videos?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(format)
        parcel.writeString(viewed)
        parcel.writeDouble(lenght)
    }
}
