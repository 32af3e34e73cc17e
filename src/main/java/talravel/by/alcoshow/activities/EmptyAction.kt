package talravel.by.alcoshow.activities

/** Action that does nothing. */
internal object EmptyAction : () -> Unit {
    /**
     * Both invoke and noop do nothing; one shared instance serves every caller.
     */
    override fun invoke() = noop()
    fun noop() {}
}
