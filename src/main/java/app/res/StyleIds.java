/*
 * Holds style-related and string resource IDs as public static ints. The class is abstract, so it
 * cannot be instantiated, and its fields are reached only through the class name. The letter and
 * letter-digit fields carry literal values typed into source. The descriptive fields near the end
 * are copied from res.R when the class is first initialized. All fields are non-final, so
 * reassigning one anywhere changes what every reader sees from then on.
 */
package app.res;

/**
 * APP样式ID
 */
public abstract class StyleIds {

	/**
	 * The block from a through Z holds plain literals in ascending order: a=2131886108 up to
	 * Z=2131886285. Each stays at its written value unless some code assigns to it, and none of
	 * them follows changes in res.R.
	 */
	public static int a = 2131886108;
	public static int b = 2131886109;
	public static int c = 2131886111;
	public static int d = 2131886112;
	public static int e = 2131886113;
	public static int f = 2131886117;
	public static int g = 2131886123;
	public static int h = 2131886124;
	public static int i = 2131886125;
	public static int j = 2131886127;
	public static int k = 2131886132;
	public static int l = 2131886135;
	public static int m = 2131886136;
	public static int n = 2131886137;
	public static int o = 2131886151;
	public static int p = 2131886152;
	public static int q = 2131886158;
	public static int r = 2131886159;
	public static int s = 2131886160;
	public static int t = 2131886162;
	public static int u = 2131886163;
	public static int v = 2131886185;
	public static int w = 2131886186;
	public static int x = 2131886187;
	public static int y = 2131886188;
	public static int z = 2131886189;
	public static int A = 2131886190;
	public static int B = 2131886191;
	public static int C = 2131886192;
	public static int D = 2131886193;
	public static int E = 2131886197;
	public static int F = 2131886198;
	public static int G = 2131886199;
	public static int H = 2131886200;
	public static int I = 2131886201;
	public static int J = 2131886202;
	public static int K = 2131886203;
	public static int L = 2131886205;
	public static int M = 2131886206;
	public static int N = 2131886207;
	public static int O = 2131886208;
	public static int P = 2131886214;
	public static int Q = 2131886216;
	public static int R = 2131886224;
	public static int S = 2131886235;
	public static int T = 2131886237;
	public static int U = 2131886238;
	public static int V = 2131886241;
	public static int W = 2131886242;
	public static int X = 2131886260;
	public static int Y = 2131886261;
	public static int Z = 2131886285;
	/**
	 * After Z the names take a 0 or 1 suffix. Declaration order interleaves them (a0, a1, b0, b1
	 * and so on up to f0, f1), so values do not ascend down the page. For example, a0=2131886286
	 * directly continues after Z=2131886285, while a1=2131886427 jumps far ahead. Do not rely on
	 * position in this list when looking up a value.
	 */
	public static int a0 = 2131886286;
	public static int a1 = 2131886427;
    public static int b0 = 2131886288;
    public static int b1 = 2131886428;
    public static int c0 = 2131886289;
    public static int c1 = 2131886436;
    public static int d0 = 2131886290;
    public static int d1 = 2131886438;
    public static int e0 = 2131886291;
    public static int e1 = 2131886442;
    public static int f0 = 2131886292;
    public static int f1 = 2131886443;
    public static int g0 = 2131886293;
    /**
     * From g0 to Z0 only the 0 suffix is used, and the values ascend in declaration order. The
     * whole 0-suffixed run therefore continues the a-to-Z sequence: f0=2131886292 is followed by
     * g0=2131886293, up to Z0=2131886426. The 1-suffixed fields a1 through f1 all hold values
     * above Z0; a1=2131886427 sits directly after it.
     */
    public static int h0 = 2131886294;
    public static int i0 = 2131886296;
    public static int j0 = 2131886297;
    public static int k0 = 2131886298;
    public static int l0 = 2131886363;
    public static int m0 = 2131886364;
    public static int n0 = 2131886365;
    public static int o0 = 2131886371;
    public static int p0 = 2131886375;
    public static int q0 = 2131886376;
    public static int r0 = 2131886378;
    public static int s0 = 2131886379;
    public static int t0 = 2131886380;
    public static int u0 = 2131886381;
    public static int v0 = 2131886382;
    public static int w0 = 2131886383;
    public static int x0 = 2131886384;
    public static int y0 = 2131886385;
    public static int z0 = 2131886391;
    public static int A0 = 2131886394;
    public static int B0 = 2131886395;
    public static int C0 = 2131886398;
    public static int D0 = 2131886399;
    public static int E0 = 2131886400;
    public static int F0 = 2131886403;
    public static int G0 = 2131886404;
    public static int H0 = 2131886405;
    public static int I0 = 2131886406;
    public static int J0 = 2131886407;
    public static int K0 = 2131886408;
    public static int L0 = 2131886409;
    public static int M0 = 2131886410;
    public static int N0 = 2131886411;
    public static int O0 = 2131886412;
    public static int P0 = 2131886413;
    public static int Q0 = 2131886414;
    public static int R0 = 2131886415;
    public static int S0 = 2131886416;
    public static int T0 = 2131886417;
    public static int U0 = 2131886418;
    public static int V0 = 2131886419;
    public static int W0 = 2131886420;
    public static int X0 = 2131886423;
    public static int Y0 = 2131886425;
    public static int Z0 = 2131886426;

    // Named resources the code reads.
    public static int action_connect_tester = res.R.string.action_connect_tester;
    /**
     * These fields each copy an ID from the string group of res.R once, at class initialization.
     * Reassigning one of them here leaves res.R itself unchanged. Because the fields are not
     * final, they are not compile-time constants, so a switch statement cannot use them as case
     * labels.
     */
    public static int action_continue = res.R.string.action_continue;
    public static int action_enable = res.R.string.action_enable;
    public static int action_grant_permissions = res.R.string.action_grant_permissions;
    public static int action_waiting = res.R.string.action_waiting;
    /**
     * Every field in this block has exactly the same name as its res.R.string entry, camelCase and
     * snake_case alike. Renaming a string resource therefore means renaming the matching field if
     * the two are to keep lining up.
     */
    public static int actualMessage = res.R.string.actualMessage;
    public static int blocker_not_connected = res.R.string.blocker_not_connected;
    public static int bluetooth_description = res.R.string.bluetooth_description;
    public static int bluetooth_title = res.R.string.bluetooth_title;
    public static int cancel = res.R.string.cancel;
    public static int coolDownMessage = res.R.string.coolDownMessage;
    public static int copied = res.R.string.copied;
    public static int crashDialogConfirm = res.R.string.crashDialogConfirm;
    public static int crashDialogMessage = res.R.string.crashDialogMessage;
    public static int crashDialogTitle = res.R.string.crashDialogTitle;
    public static int dateMessage = res.R.string.dateMessage;
    public static int deleteConfirm = res.R.string.deleteConfirm;
    public static int deleteConfirmDetails = res.R.string.deleteConfirmDetails;
    public static int device_connected = res.R.string.device_connected;
    public static int device_not_connected = res.R.string.device_not_connected;
    public static int deviceLabel = res.R.string.deviceLabel;
    public static int downloadAction = res.R.string.downloadAction;
    public static int downloadButton = res.R.string.downloadButton;
    public static int downloadDialogMessage = res.R.string.downloadDialogMessage;
    public static int downloadDialogTitle = res.R.string.downloadDialogTitle;
    public static int downloadPromptMessage = res.R.string.downloadPromptMessage;
    public static int downloadPromptTitle = res.R.string.downloadPromptTitle;
    public static int employeesDeleted = res.R.string.employeesDeleted;
    public static int employer_not_found = res.R.string.employer_not_found;
    public static int errorMessage = res.R.string.errorMessage;
    public static int featureUnavailable = res.R.string.featureUnavailable;
    public static int infoLabel = res.R.string.infoLabel;
    public static int internetMessage = res.R.string.internetMessage;
    public static int languageEnglish = res.R.string.languageEnglish;
    public static int languageRussian = res.R.string.languageRussian;
    public static int location_description = res.R.string.location_description;
    public static int location_title = res.R.string.location_title;
    public static int marsNameLabel = res.R.string.marsNameLabel;
    public static int nothingToCopy = res.R.string.nothingToCopy;
    public static int paid_function_inactive = res.R.string.paid_function_inactive;
    public static int permissions_description = res.R.string.permissions_description;
    public static int permissions_title = res.R.string.permissions_title;
    public static int ready_description = res.R.string.ready_description;
    public static int ready_title = res.R.string.ready_title;
    public static int resendInProgress = res.R.string.resendInProgress;
    public static int resetAction = res.R.string.resetAction;
    public static int resetMessage = res.R.string.resetMessage;
    public static int restartTitle = res.R.string.restartTitle;
    public static int serverAddressMissing = res.R.string.serverAddressMissing;
    public static int startup_checking_description = res.R.string.startup_checking_description;
    public static int startup_checking_title = res.R.string.startup_checking_title;
    public static int syncConfirm = res.R.string.syncConfirm;
    public static int syncConfirmDetails = res.R.string.syncConfirmDetails;
    public static int syncError = res.R.string.syncError;
    /**
     * The tester title and description each come in a plain and a _blocker variant. Each variant
     * reads its own res.R entry, so the four fields can hold different IDs.
     */
    public static int tester_connecting_description = res.R.string.tester_connecting_description;
    public static int tester_connecting_description_blocker = res.R.string.tester_connecting_description_blocker;
    public static int tester_description = res.R.string.tester_description;
    public static int tester_description_blocker = res.R.string.tester_description_blocker;
    public static int tester_title = res.R.string.tester_title;
    public static int tester_title_blocker = res.R.string.tester_title_blocker;
    public static int updatePromptMessage = res.R.string.updatePromptMessage;
    public static int updatePromptTitle = res.R.string.updatePromptTitle;
    public static int valueLabel = res.R.string.valueLabel;
}
