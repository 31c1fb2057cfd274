/*
 * Carries an email and password as a Parcelable so they can pass through Android Parcels, with
 * fields written and read back in the same order.
 */
package com.pellalia.rtone.fr.pvmeter.model

import android.os.Parcel
import android.os.Parcelable

data class UserLoginParameters(var email: String, var password: String) : Parcelable {

    /**
     * Reads email then password, matching writeToParcel; a null string fails the non-null
     * assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(password)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserLoginParameters> {
        override fun createFromParcel(parcel: Parcel): UserLoginParameters {
            return UserLoginParameters(parcel)
        }

        override fun newArray(size: Int): Array<UserLoginParameters?> {
            return arrayOfNulls(size)
        }
    }

}
