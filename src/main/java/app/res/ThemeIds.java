/*
 * Holds theme IDs as public static ints. alertDialog and alertDialogTheme both copy
 * res.R.style.AlertDialogTheme, and DEFAULT_THEME copies TimePickerTheme.
 */
package app.res;

/**
 * APP主题ID
 */
public abstract class ThemeIds {

	public static int a = 2131951930;
    public static int b = 2131952749;

    // Named resources the code reads.
    public static int alertDialog = res.R.style.AlertDialogTheme;
    public static int alertDialogTheme = res.R.style.AlertDialogTheme;
    public static int DEFAULT_THEME = res.R.style.TimePickerTheme;
    public static int dialogTheme = res.R.style.DialogTheme;
}
