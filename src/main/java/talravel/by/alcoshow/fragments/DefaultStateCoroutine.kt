package talravel.by.alcoshow.fragments

/**
 * Sets the fragment to the mode named "default" through applyMode.
 */
internal suspend fun NewHomeFragment.defaultState() {
    this.applyMode("default")
}
