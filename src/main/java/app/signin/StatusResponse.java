package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class StatusResponse
        extends j4.a_2 {
    public static final Parcelable.Creator<StatusResponse> CREATOR = new StatusResponseCreator();
    final int versionCode;
    final i4.j0_2 status;

    StatusResponse(int versionCode, i4.j0_2 status) {
        this.versionCode = versionCode;
        this.status = status;
    }

    /**
     * Ids 1 and 2 must stay in step with StatusResponseCreator: version code, then status.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int i = j4.c_2.a(dest);
        j4.c_2.g(dest, 1, this.versionCode);
        j4.c_2.j(dest, 2, this.status, flags, false);
        j4.c_2.b(dest, i);
    }
}
