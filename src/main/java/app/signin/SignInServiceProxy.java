/*
 * Client-side binder proxy for the sign-in service. requestSignIn puts a StatusResponse and a
 * callbacks binder into a parcel, in that order, and sends it as transaction 12 to the interface
 * named in the constructor. It throws RemoteException if the call fails.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * 发出登录请求
     *
     * @param statusResponse 连接状态
     * @param callbacks      签入回调
     */
    public final void requestSignIn(StatusResponse statusResponse, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = zaa();
        zac.zac(parcel, statusResponse);
        zac.zad(parcel, callbacks);
        zac(12, parcel);
    }
}
