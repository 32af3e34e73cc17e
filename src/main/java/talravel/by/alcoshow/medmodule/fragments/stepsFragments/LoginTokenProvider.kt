package talravel.by.alcoshow.medmodule.fragments.stepsFragments

import y4.a_2
import y4.b_2
import y4.g_2

/**
 * a() always returns false; b() ignores its argument and returns b_2().a().
 */
class LoginTokenProvider internal constructor() : a_2() {
    override fun a(): Boolean {
        return false
    }

    override fun b(p0: g_2): a_2 {
        return b_2().a()
    }
}
