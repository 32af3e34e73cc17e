package app.signin;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

/**
 * 作用域
 */
public final class ScopeList extends j4.a_2 {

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
        // The list is stored as given, not copied.
        this.scopes = scopes;
        this.accountName = accountName;
    }

    /**
     * Scopes go under id 1 and the account name under id 2, matching ScopeListCreator.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        List scopes = this.scopes;
        int i = j4.c_2.a(dest);
        j4.c_2.l(dest, 1, scopes, false);
        j4.c_2.k(dest, 2, this.accountName, false);
        j4.c_2.b(dest, i);
    }
}
