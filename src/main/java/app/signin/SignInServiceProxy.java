package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy extends q4.a_2 {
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
        // The status response is written before the callbacks and code 12 is sent; the service
        // side must read them in that order.
        Parcel parcel = a();
        q4.c_2.c(parcel, statusResponse);
        q4.c_2.d(parcel, callbacks);
        c(12, parcel);
    }
}
