/*
 * Exposes the animation resource ids as static int fields so Java code can reach them by short
 * names.
 */
package res;

/**
 * Animation resources.
 */
public abstract class AnimIds {
    public static int fadeIn = R.anim.fade_in;
    public static int fadeOut = R.anim.fade_out;
    public static int logoFade = R.anim.logo_fade;
    public static int slideIn = R.anim.slide_in;
}
