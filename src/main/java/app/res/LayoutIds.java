/*
 * Holds integer layout resource IDs as public static fields, so other code reads them through the
 * class name without creating an instance. Two kinds of field sit side by side. The letter-named
 * ones are set from int literals written in source. The descriptive ones are copied from the
 * layout group of the res.R class when LayoutIds is first initialized. None of the fields is
 * final, so any code can reassign one at run time, every later reader sees the new value, and
 * nothing here brings it back in line with res.R.
 */
package app.res;

/**
 * APP布局资源ID
 */
public abstract class LayoutIds {

    /**
     * The letter-named IDs are fixed literals. If the resource table is rebuilt and its IDs move,
     * these values stay as written and must be edited by hand, unlike the res.R-backed fields
     * further down.
     */
    public static int a = 2131427356;
    public static int b = 2131427358;
    public static int c = 2131427359;
    public static int d = 2131427360;
    public static int e = 2131427361;
    public static int f = 2131427362;
    public static int g = 2131427364;
    public static int h = 2131427380;
    public static int i = 2131427381;
    public static int j = 2131427382;
    public static int k = 2131427383;
    public static int l = 2131427384;
    public static int m = 2131427385;
    public static int n = 2131427386;
    public static int o = 2131427395;
    public static int p = 2131427396;
    public static int q = 2131427411;
    public static int r = 2131427412;
    public static int s = 2131427413;
    public static int t = 2131427414;
    public static int u = 2131427415;
    public static int v = 2131427416;
    public static int w = 2131427449;
    public static int x = 2131427456;
    public static int y = 2131427457;
    public static int z = 2131427459;
    public static int A = 2131427463;
    public static int B = 2131427465;
    public static int C = 2131427466;
    public static int D = 2131427467;
    public static int E = 2131427468;
    public static int F = 2131427469;
    public static int G = 2131427470;
    public static int H = 2131427473;
    public static int I = 2131427474;
    public static int J = 2131427475;
    public static int K = 2131427476;
    public static int L = 2131427479;

    // Named resources the code reads.
    public static int action_message = res.R.layout.action_message;
    /**
     * Each of these fields is copied once from res.R.layout during class initialization. Because
     * the fields are not final, Java does not treat them as compile-time constants, so they cannot
     * be used as case labels in a switch statement.
     */
    public static int button_panel = res.R.layout.button_panel;
    public static int camera = res.R.layout.camera;
    public static int camera_controls = res.R.layout.camera_controls;
    public static int camera_form = res.R.layout.camera_form;
    public static int camera_screen = res.R.layout.camera_screen;
    /**
     * Some camelCase field names point at snake_case resource names: cameraProgress reads
     * camera_progress. When tracing a layout, search by the res.R name rather than the field name.
     */
    public static int cameraProgress = res.R.layout.camera_progress;
    public static int card_form = res.R.layout.card_form;
    public static int check_box_item = res.R.layout.check_box_item;
    public static int checkable_card = res.R.layout.checkable_card;
    public static int chipEditor = res.R.layout.chip_editor;
    public static int coordinator_content = res.R.layout.coordinator_content;
    public static int drawer_main = res.R.layout.drawer_main;
    public static int drawer_med = res.R.layout.drawer_med;
    public static int edit_card = res.R.layout.edit_card;
    public static int filterOptions = res.R.layout.filter_options;
    public static int form_screen = res.R.layout.form_screen;
    public static int imageTextItem = res.R.layout.image_text_item;
    public static int language_dialog = res.R.layout.language_dialog;
    public static int loading_state = res.R.layout.loading_state;
    public static int med_question = res.R.layout.med_question;
    public static int med_start = res.R.layout.med_start;
    public static int new_home = res.R.layout.new_home;
    public static int photo = res.R.layout.photo;
    public static int pin_code = res.R.layout.pin_code;
    public static int pin_code_change = res.R.layout.pin_code_change;
    public static int progress_action = res.R.layout.progress_action;
    public static int progressItem = res.R.layout.progress_item;
    public static int scanResult = res.R.layout.scan_result;
    public static int search_list = res.R.layout.search_list;
    public static int settings_form = res.R.layout.settings_form;
    public static int spinnerItem = res.R.layout.spinner_item;
    public static int tabPager = res.R.layout.tab_pager;
    public static int textStats = res.R.layout.text_stats;
    public static int tonometer_screen = res.R.layout.tonometer_screen;
}
