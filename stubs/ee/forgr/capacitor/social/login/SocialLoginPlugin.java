// Stand-in for the SocialLogin Capacitor plugin (a sign-in service, not rebuilt here): it is
// registered under the plugin's name and takes the Google sign-in results that MainActivity hands
// on, logging each one; it signs nobody in.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        Log.i("SocialLogin", "Google sign-in result for request " + requestCode + ", no sign-in service here");
    }
}
