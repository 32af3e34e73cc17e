/*
 * Parcelable carrying a version code, a result code and an Intent under field ids 1, 2 and 3. It
 * offers no getters; SignInCallbacksStub reads it as the second argument of transaction code 3.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResolveResult
        extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveResult> CREATOR = new ResolveResultCreator();
    final int versionCode;
    private int resultCode;
    private Intent data;

    ResolveResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The Intent is written with false, so a null Intent is left out and comes back as null
        // through ResolveResultCreator.
        int i = this.versionCode;
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, i);
        SafeParcelWriter.writeInt(dest, 2, this.resultCode);
        SafeParcelWriter.writeParcelable(dest, 3, this.data, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
