package app.res;

/**
 * APP布局资源ID
 */
public abstract class LayoutIds {

    /**
     * Layout IDs use the same 0xPPTTEEEE form. For example, 2131427356 = 0x7F0B001C, which is type
     * 0x0B, entry 28. Names a–z then A–L follow ascending ID order, and the fields are non-final
     * like the other ID classes.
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

}
