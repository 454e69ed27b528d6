// Stand-in for the SocialLogin plugin's Google part (a sign-in service, not rebuilt here): only the
// range of request codes, [REQUEST_CODE_MIN, REQUEST_CODE_MAX), whose activity results belong to it.
package ee.forgr.capacitor.social.login;

public final class GoogleProvider {
    public static final int REQUEST_CODE_MIN = 56000;
    public static final int REQUEST_CODE_MAX = 56100;

    private GoogleProvider() {
    }
}
