/*
 * Defines the startup screen's states as four singleton objects that can be put into a Parcel.
 * Each object writes a single int when parcelled. Its CREATOR reads that int back, discards it and
 * returns the same singleton, so equality and identity checks on restored states still hold.
 */
package ringtone

import android.os.Parcel
import android.os.Parcelable

sealed class UiState : Parcelable
{
    object IdleState : UiState()
    {
        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The written value carries no meaning; the CREATOR that reads it already fixes which
            // state comes back.
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<IdleState> = object : Parcelable.Creator<IdleState>
        {
            override fun createFromParcel(parcel: Parcel): IdleState {

                // The int is consumed so that the parcel's read position matches what
                // writeToParcel wrote.
                parcel.readInt()
                return IdleState
            }

            // Arrays are created empty, filled with nulls.
            override fun newArray(size: Int): Array<IdleState?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Parcelled in the same way as IdleState, with its own CREATOR returning this singleton.
    object LoadedState: UiState()
    {
        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<LoadedState> = object : Parcelable.Creator<LoadedState>
        {
            override fun createFromParcel(parcel: Parcel): LoadedState {
                parcel.readInt()
                return LoadedState
            }

            override fun newArray(size: Int): Array<LoadedState?> {
                return arrayOfNulls(size)
            }
        }

    }

    // Parcelled in the same way as the other states.
    object PausedState: UiState()
    {
        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<PausedState> = object : Parcelable.Creator<PausedState>
        {
            override fun createFromParcel(parcel: Parcel): PausedState {
                parcel.readInt()
                return PausedState
            }

            override fun newArray(size: Int): Array<PausedState?> {
                return arrayOfNulls(size)
            }
        }

    }

    // Parcelled in the same way as the other states.
    object ErrorState: UiState()
    {
        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ErrorState> = object : Parcelable.Creator<ErrorState>
        {
            override fun createFromParcel(parcel: Parcel): ErrorState {
                parcel.readInt()
                return ErrorState
            }

            override fun newArray(size: Int): Array<ErrorState?> {
                return arrayOfNulls(size)
            }

        }

    }

}
