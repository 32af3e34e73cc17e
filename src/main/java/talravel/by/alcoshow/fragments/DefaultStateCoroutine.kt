package talravel.by.alcoshow.fragments

/**
 * Sets the fragment to the mode named "default" through dispatchMode.
 */
internal suspend fun NewHomeFragment.defaultState() {
    this.dispatchMode("default")
}
