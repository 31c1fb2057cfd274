/*
 * Carries five nullable display settings as a Parcelable. It writes them in a fixed order that the
 * Parcel constructor reads back in the same order.
 */
package com.pellalia.rtone.fr.pvmeter.model

import android.os.Parcel
import android.os.Parcelable

data class UserPreferences(var currency: String?,
                      var menuColor: String?,
                      var fontColor: String?,
                      var logo: String?,
                      var displayRadiation: String?) : Parcelable {

    /**
     * Reads currency, menuColor, fontColor, logo and displayRadiation; the order must match
     * writeToParcel or values land in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(currency)
        parcel.writeString(menuColor)
        parcel.writeString(fontColor)
        parcel.writeString(logo)
        parcel.writeString(displayRadiation)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR rebuilds instances from a Parcel and allocates null-filled arrays for Android's
     * Parcelable machinery.
     */
    companion object CREATOR : Parcelable.Creator<UserPreferences> {
        override fun createFromParcel(parcel: Parcel): UserPreferences {
            return UserPreferences(parcel)
        }

        override fun newArray(size: Int): Array<UserPreferences?> {
            return arrayOfNulls(size)
        }
    }
}
