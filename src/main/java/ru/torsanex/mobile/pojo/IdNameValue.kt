/*
 * Id and name pair that goes through an Android Parcel as two strings, id first.
 */
package ru.torsanex.mobile.pojo

import android.os.Parcel
import android.os.Parcelable

class IdNameValue(var id: String = "", val name: String = "") : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }


    companion object CREATOR : Parcelable.Creator<IdNameValue> {
        override fun createFromParcel(parcel: Parcel): IdNameValue {
            // Reads id then name, matching the write order; a null string in the parcel throws.
            return IdNameValue(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<IdNameValue?> {
            return arrayOfNulls(size)
        }
    }
}
