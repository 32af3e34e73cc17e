/*
 * A Play services cancellation token that never reports cancellation, for task calls that require
 * a token the caller never cancels.
 */
package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnTokenCanceledListener

/**
 * isCancellationRequested() always returns false; onCanceledRequested() ignores its argument and
 * returns a fresh source's token.
 */
class NeverCancelledToken internal constructor() : CancellationToken() {
    override fun isCancellationRequested(): Boolean {
        return false
    }

    override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
        // Nothing keeps the new source, so the returned token can never be cancelled either.
        return CancellationTokenSource().token
    }
}
