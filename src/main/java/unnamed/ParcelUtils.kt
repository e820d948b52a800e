/*
 * Reads the picked items out of an extras Bundle with the typed getter of SDK 33 and later.
 */
package unnamed

import android.os.Bundle
import android.os.Parcelable

object ParcelUtils {
    fun getSelectedItems(extras: Bundle): ArrayList<Parcelable>? =
        extras.getParcelableArrayList("selectedItems", Parcelable::class.java)
}
