// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

/** A user of the cloud (class "_User"). The logged-in user is kept on the app's disk. */
public class AVUser extends AVObject {
    private static AVUser current;
    String sessionToken;

    public AVUser() {
        super("_User");
    }

    static synchronized void setCurrent(AVUser user) {
        current = user;
    }

    public static synchronized AVUser getCurrentUser() {
        return current;
    }

    private static void changeCurrentUser(AVUser user) {
        setCurrent(user);
        LocalCloud.setCurrentUserId(user == null ? null : user.getObjectId());
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>("_User");
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /** Creates the user (202 when the username is taken, 214 the phone) and logs it in. */
    public void signUp() throws AVException {
        if (getUsername() == null || getUsername().isEmpty())
            throw new AVException(AVException.USERNAME_MISSING, "Username is missing or empty");
        Object password = get("password");
        if (password == null || password.toString().isEmpty())
            throw new AVException(AVException.PASSWORD_MISSING, "Password is missing or empty");
        if (getObjectId() != null) throw new AVException(AVException.OTHER_CAUSE, "Cannot sign up a user that has already signed up.");
        String token = LocalCloud.newSessionToken();
        put("sessionToken", token);
        save();
        synchronized (this) {
            data.remove("password");
            data.remove("sessionToken");
        }
        sessionToken = token;
        changeCurrentUser(this);
    }

    public void signUpInBackground(SignUpCallback callback) {
        LocalCloud.background(() -> {
            signUp();
            return null;
        }, callback);
    }

    /** Logs in by username (211 when there is no such user, 210 on a wrong password). */
    public static AVUser logIn(String username, String password) throws AVException {
        AVUser u = LocalCloud.logIn(username, password);
        changeCurrentUser(u);
        return u;
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        LocalCloud.background(() -> logIn(username, password), callback);
    }

    public static void logOut() {
        changeCurrentUser(null);
    }

    /** Sends an SMS code to the phone of an existing user (213 when no user has it). */
    public static void requestPasswordResetBySmsCode(String phone) throws AVException {
        LocalCloud.checkUserWithPhone(phone);
        LocalCloud.sendSmsCode(phone, "reset password");
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        LocalCloud.background(() -> {
            requestPasswordResetBySmsCode(phone);
            return null;
        }, callback);
    }

    /** Sets the password of the user whose phone got this code (603 for a wrong code). */
    public static void resetPasswordBySmsCode(String code, String newPassword) throws AVException {
        LocalCloud.resetPasswordBySmsCode(code, newPassword);
    }

    public static void resetPasswordBySmsCodeInBackground(String code, String newPassword, UpdatePasswordCallback callback) {
        LocalCloud.background(() -> {
            resetPasswordBySmsCode(code, newPassword);
            return null;
        }, callback);
    }
}
