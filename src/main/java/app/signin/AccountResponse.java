/*
 * Parcelable holding a version code, a ConnectionResult and a zav value, written under SafeParcel
 * field ids 1, 2 and 3; AccountResponseCreator reads them back by the same ids.
 * SignInCallbacksStub builds it from transaction code 8 and hands it to onAccountResult.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.zav;

public final class AccountResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
    final int versionCode;
    private final ConnectionResult account;
    private final zav grantInfo;

    AccountResponse(int versionCode, ConnectionResult account, zav grantInfo) {
        this.versionCode = versionCode;
        this.account = account;
        this.grantInfo = grantInfo;
    }

    public final ConnectionResult getAccount() {
        return this.account;
    }

    public final zav getGrantInfo() {
        return this.grantInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Begin and finish wrap the fields in a header that records their total size, which the
        // creator uses as its end position. With false, a null account or grant info is left out
        // of the parcel rather than written as null.
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.grantInfo, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
