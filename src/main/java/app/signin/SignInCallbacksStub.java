package app.signin;

import android.os.Parcel;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub
        extends q4.b_2
        implements SignInCallbacks {
    public SignInCallbacksStub() {
        // This descriptor must equal the one the sending side writes for ISignInCallbacks.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    /**
     * Returns false for unlisted codes; each listed code reads its arguments in the order they
     * were written, then writes a no-exception reply.
     */
    @Override
    protected final boolean Q(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            default:
                return false;
            case 3: {
                f4.a_2 result = (f4.a_2) q4.c_2.a(data, f4.a_2.CREATOR);
                ResolveResult resolveResult = (ResolveResult) q4.c_2.a(data, ResolveResult.CREATOR);
                q4.c_2.b(data);
                break;
            }
            case 4: {
                Status status = (Status) q4.c_2.a(data, Status.CREATOR);
                q4.c_2.b(data);
                break;
            }
            case 6: {
                Status status = (Status) q4.c_2.a(data, Status.CREATOR);
                q4.c_2.b(data);
                break;
            }
            case 7: {
                Status status = (Status) q4.c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) q4.c_2.a(data, GoogleSignInAccount.CREATOR);
                q4.c_2.b(data);
                break;
            }
            case 8: {
                // Code 8 is the only case that reaches onAccountResult.
                AccountResponse response = (AccountResponse) q4.c_2.a(data, AccountResponse.CREATOR);
                q4.c_2.b(data);
                this.onAccountResult(response);
                break;
            }
            case 9: {
                ScopeList scopeList = (ScopeList) q4.c_2.a(data, ScopeList.CREATOR);
                q4.c_2.b(data);
                break;
            }
        }
        reply.writeNoException();
        return true;
    }
}
