// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not rebuilt here).
// The activity hands its onActivityResult to onActivityResult here; for the sign-in request code
// (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() = 64206) LoginManager turns the
// result into the registered FacebookCallback<LoginResult>:
//   RESULT_OK with extras "token" and "id" (and optionally "name", "email", "picture" = photo URL)
//       -> onSuccess(LoginResult) whose AccessToken carries that profile;
//   an "error" extra (any result code)  -> onError(FacebookException(error));
//   RESULT_CANCELED                     -> onCancel().
// The keys are the constants in com.facebook.login.widget.LoginButton.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** @return true when a registered callback handled the result */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
