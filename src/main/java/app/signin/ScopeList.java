/*
 * Parcelable pairing a list of scope strings with an account name, written as field ids 1 and 2
 * and read back by ScopeListCreator. SignInCallbacksStub reads one for transaction code 9.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * 作用域
 */
public final class ScopeList extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ScopeList> CREATOR = new ScopeListCreator();

    /**
     * 范围选择
     */
    private final List scopes;
    /**
     * 账号名称
     */
    private final String accountName;

    /**
     * @param scopes      范围选择
     * @param accountName 账号名称
     */
    public ScopeList(List scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        List scopes = this.scopes;
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        // The raw List must hold only Strings, because it is written as a string list. A null list
        // or name is left out and is read back as null.
        SafeParcelWriter.writeStringList(dest, 1, scopes, false);
        SafeParcelWriter.writeString(dest, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
