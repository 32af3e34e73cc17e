/*
 * Each kind of notice carries the drawable id of its icon; INFO is the only kind.
 */
package snackbar

/** Kind of an in-app notice, with the icon it is shown with. */
enum class SnackbarType(val icon: Int) {
    INFO(android.R.drawable.ic_dialog_info)
}
