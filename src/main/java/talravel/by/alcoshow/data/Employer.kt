/*
 * Parcelable employer record holding a service number, an optional card and face UUID, and alcohol
 * and temperature test flags.
 */
package talravel.by.alcoshow.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Employer(
    val name: String,
    val serviceNumber: String,
    val cardId: String? = null,
    var faceUuid: String?,
    val isAlcoTest: Boolean,
    val isTempTest: Boolean,
    val id: Long = 0
) : Parcelable
