/*
 * Static aliases for drawable IDs in res.R, several under more than one name: ERROR, errorIcon and
 * ic_error are all ic_error; CARD and iconCardNumber are ic_card; CLOCK and iconTimeSynced are
 * ic_clock; icSuccess and success are ic_success. The fields are not final, so assigning one at
 * run time changes only that alias and not the others that share its ID.
 */
package app.res;

/**
 * Drawable resources.
 */
public abstract class DrawableRes {
    public static int CARD = res.R.drawable.ic_card;
    public static int CLOCK = res.R.drawable.ic_clock;
    public static int deletedIcon = res.R.drawable.ic_deleted;
    public static int ERROR = res.R.drawable.ic_error;
    public static int errorIcon = res.R.drawable.ic_error;
    public static int ic_bluetooth = res.R.drawable.ic_bluetooth;
    public static int ic_error = res.R.drawable.ic_error;
    public static int ic_location = res.R.drawable.ic_location;
    public static int ic_permissions = res.R.drawable.ic_permissions;
    public static int ic_ready = res.R.drawable.ic_ready;
    public static int ic_startup_check = res.R.drawable.ic_startup_check;
    public static int ic_tester = res.R.drawable.ic_tester;
    public static int icAlcotest = res.R.drawable.ic_alcotest;
    public static int icAlcotestRequired = res.R.drawable.ic_alcotest_required;
    public static int iconCardNumber = res.R.drawable.ic_card;
    public static int iconTimeSynced = res.R.drawable.ic_clock;
    public static int icSuccess = res.R.drawable.ic_success;
    public static int success = res.R.drawable.ic_success;
    public static int THERMOMETER = res.R.drawable.ic_thermometer;
}
