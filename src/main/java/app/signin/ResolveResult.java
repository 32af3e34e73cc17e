package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResolveResult
        extends j4.a_2 {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResolveResultCreator();
    final int versionCode;
    private int resultCode;
    private Intent data;

    ResolveResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * Field ids 1 to 3 must match the cases in ResolveResultCreator: version code, result code,
     * then the intent.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int i = this.versionCode;
        int j = j4.c_2.a(dest);
        j4.c_2.g(dest, 1, i);
        j4.c_2.g(dest, 2, this.resultCode);
        j4.c_2.j(dest, 3, this.data, flags, false);
        j4.c_2.b(dest, j);
    }
}
