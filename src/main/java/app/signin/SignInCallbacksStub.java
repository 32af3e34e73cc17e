/*
 * Receiving side of the sign-in callback binder. The zaa override reads each incoming
 * transaction's arguments from the parcel by transaction code, and only code 8 forwards what it
 * reads, passing an AccountResponse to onAccountResult. Subclasses supply onAccountResult. Each
 * recognised code ends with a no-exception reply.
 */
package app.signin;

import android.os.Parcel;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class SignInCallbacksStub
        extends zab
        implements SignInCallbacks {
    public SignInCallbacksStub() {
        // The descriptor names the interface for binder transactions and must match the one used
        // by the sending side.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {
        // Codes that are not listed return false and write no reply.
        switch (code) {
            default:
                return false;
            // Arguments must be read in the order they were written, so here the ConnectionResult
            // is read first and then the ResolveResult.
            case 3: {
                ConnectionResult result = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                ResolveResult resolveResult = (ResolveResult) zac.zaa(data, ResolveResult.CREATOR);
                zac.zab(data);
                break;
            }
            case 4: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            }
            case 6: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;
            }
            case 7: {
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;
            }
            // The response is passed on only after the parcel has been fully read.
            case 8: {
                AccountResponse response = (AccountResponse) zac.zaa(data, AccountResponse.CREATOR);
                zac.zab(data);
                this.onAccountResult(response);
                break;
            }
            case 9: {
                ScopeList scopeList = (ScopeList) zac.zaa(data, ScopeList.CREATOR);
                zac.zab(data);
                break;
            }
        }
        // Reached by every listed code, including those whose values go no further.
        reply.writeNoException();
        return true;
    }
}
