/*
 * Binder interface that delivers an AccountResponse to the app after sign-in.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    /**
     * 响应账号结果
     *
     * @param response 账号结果
     */
    void onAccountResult(AccountResponse response);
}
