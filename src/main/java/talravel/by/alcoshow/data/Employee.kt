/*
 * Parcelable employee record: a name, an optional face template and index, and an id that defaults
 * to 0.
 */
package talravel.by.alcoshow.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Employee(
    val name: String,
    val faceTemplate: ByteArray?,
    var faceIndex: Int?,
    val id: Int = 0
) : Parcelable
