// Stand-in for the SocialLogin plugin's marker (a sign-in service, not rebuilt here): the activity
// that implements it hands the plugin its sign-in results.
package ee.forgr.capacitor.social.login;

public interface ModifiedMainActivityForSocialLoginPlugin {
}
