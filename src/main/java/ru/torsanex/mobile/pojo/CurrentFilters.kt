/*
 * Catalog filter state: a sort key plus five lists of selected IdNameValue entries, which can be
 * tested for activity, reset, and sent through an Android Parcel. writeToParcel writes the sort
 * string, then each list as a count followed by its items. createFromParcel reads them back in
 * that same order, so the order in both places must change together or lists land in the wrong
 * fields.
 */
package ru.torsanex.mobile.pojo

import android.os.Parcel
import android.os.Parcelable

open class CurrentFilters(
    var sort: String = "last",
    var types: MutableList<IdNameValue> = mutableListOf(),
    var genres: MutableList<IdNameValue> = mutableListOf(),
    var rateIMDB: MutableList<IdNameValue> = mutableListOf(),
    var rateKinoPoisk: MutableList<IdNameValue> = mutableListOf(),
    var years: MutableList<IdNameValue> = mutableListOf()
): Parcelable {

    /**
     * Active means any list is non-empty or the sort differs from the default "last".
     */
    fun isActive() : Boolean {
        return genres.isNotEmpty()
                || types.isNotEmpty()
                || years.isNotEmpty()
                || rateIMDB.isNotEmpty()
                || rateKinoPoisk.isNotEmpty()
                || sort != "last"
    }

    /**
     * Lists are emptied in place, so every holder of these list references sees them cleared.
     */
    fun clear(){
        sort = "last"
        types.clear()
        genres.clear()
        rateIMDB.clear()
        rateKinoPoisk.clear()
        years.clear()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(sort)
        writeList(parcel, types)
        writeList(parcel, genres)
        writeList(parcel, rateIMDB)
        writeList(parcel, rateKinoPoisk)
        writeList(parcel, years)
    }

    private fun writeList(parcel: Parcel, list: MutableList<IdNameValue>) {
        parcel.writeInt(list.size)
        list.forEach { it.writeToParcel(parcel, 0) }
    }


    companion object CREATOR : Parcelable.Creator<CurrentFilters> {
        override fun createFromParcel(parcel: Parcel): CurrentFilters {
            return CurrentFilters(
                sort = parcel.readString()!!,
                types = readList(parcel),
                genres = readList(parcel),
                rateIMDB = readList(parcel),
                rateKinoPoisk = readList(parcel),
                years = readList(parcel)
            )
        }

        private fun readList(parcel: Parcel): MutableList<IdNameValue> {
            val list = mutableListOf<IdNameValue>()
            val count = parcel.readInt()
            // With a count of 0 the range 1..0 is empty, so an empty list reads back empty.
            for (i in 1..count) {
                list.add(IdNameValue.CREATOR.createFromParcel(parcel))
            }

            return list
        }

        override fun newArray(size: Int): Array<CurrentFilters?> {
            return arrayOfNulls(size)
        }
    }
}
