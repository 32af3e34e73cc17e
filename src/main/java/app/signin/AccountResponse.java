package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountResponse extends j4.a_2 {

    public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
    final int versionCode;
    private final f4.a_2 account;
    private final i4.l0_2 grantInfo;

    AccountResponse(int versionCode, f4.a_2 account, i4.l0_2 grantInfo) {
        this.versionCode = versionCode;
        this.account = account;
        this.grantInfo = grantInfo;
    }

    /**
     * Null when the parcel had no id 2 field.
     */
    public final f4.a_2 getAccount() {
        return this.account;
    }

    public final i4.l0_2 getGrantInfo() {
        return this.grantInfo;
    }

    /**
     * Version code, account and grant info use ids 1, 2 and 3; AccountResponseCreator reads the
     * same ids.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int i = j4.c_2.a(dest);
        j4.c_2.g(dest, 1, this.versionCode);
        j4.c_2.j(dest, 2, this.account, flags, false);
        j4.c_2.j(dest, 3, this.grantInfo, flags, false);
        j4.c_2.b(dest, i);
    }
}
