/*
 * Parcelable holding a version code and a zat status under field ids 1 and 2. SignInServiceProxy
 * sends it as the first argument of a sign-in request, and StatusResponseCreator reads it back.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zat;

public final class StatusResponse
        extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StatusResponse> CREATOR = new StatusResponseCreator();
    final int versionCode;
    final zat status;

    StatusResponse(int versionCode, zat status) {
        this.versionCode = versionCode;
        this.status = status;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null status is left out because of false, and the header records the size that the
        // creator reads up to.
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, this.status, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
