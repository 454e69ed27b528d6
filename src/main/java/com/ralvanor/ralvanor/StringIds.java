package com.ralvanor.ralvanor;

// String resource ids.
public abstract class StringIds {
    /**
     * app_id is passed to FacebookSdk.setApplicationId in MainActivity.onCreate; channel_name is also used as the
     * notification channel id.
     */
    public static int appIdString = R.string.app_id;
    public static int channelNameString = R.string.channel_name;
    public static int channelDescriptionString = R.string.channel_description;
    public static int rememberMeString = R.string.remember_me;
    public static int authSignInString = R.string.auth_sign_in;
    public static int logInNowString = R.string.log_in_now;
    public static int exchangeAccountsString = R.string.exchange_accounts;
    public static int signInUsingIdString = R.string.sign_in_using_id;
    public static int invalidCredentialsString = R.string.invalid_credentials;
    public static int cancelActionLabel = R.string.upload_cancel;
    public static int notificationTitle = R.string.upload_title;
    public static int progressMessage = R.string.uploading;
    public static int successMessage = R.string.upload_success;
    public static int errorMessage = R.string.upload_error;
    public static int cancelledMessage = R.string.upload_cancelled;
}
