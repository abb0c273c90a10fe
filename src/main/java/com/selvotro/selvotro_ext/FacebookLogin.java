/*
 * Runs Facebook login for the native game. init creates a CallbackManager and registers this
 * object with the LoginManager. The activity must forward onActivityResult here so the outcome
 * reaches onSuccess, onCancel or onError. login, logout and getToken post their work to the UI
 * thread. Each outcome goes to native code with whether every requested permission is granted, a
 * status code and, on error, the exception text in UTF-8; getToken sends the current token or
 * empty bytes.
 */
package com.selvotro.selvotro_ext;

import android.content.Intent;

import com.selvotro.common.FacebookLoginInterface;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookLogin implements FacebookCallback<LoginResult>, FacebookLoginInterface {
	/**
	 * Only public_profile is requested; HasGrantedPermissions checks the current token against
	 * this whole set.
	 */
	private Set<String> mRequestedPermissions = new HashSet<String>(Collections.singletonList("public_profile"));
	private Cocos2dxActivity mActivity;
	private CallbackManager mCallbackManager;

	@Override
	public void init(Cocos2dxActivity activity) {
		mActivity = activity;
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, this);
	}

	public void login() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An existing session is logged out first, so each call starts the login flow
				// again instead of reusing a current token.
				if (IsLoggedIn()) {
					LoginManager.getInstance().logOut();
				}
				LoginManager.getInstance().logInWithReadPermissions(mActivity,
						mRequestedPermissions);
			}
			
		});
	}
	
	public void logout() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logOut();
			}
		});
	}
	
	public void getToken() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When there is no current token, an empty string is used, so native code always
				// gets a non-null array, possibly of length 0.
				String token = IsLoggedIn() ? AccessToken.getCurrentAccessToken().getToken() : "";
				nativeToken(token.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	private void loginComplete(boolean mainPermissionGranted, int error, String errorDetail) {
		// A null detail stays null rather than becoming an empty array; only onError passes text.
		nativeLoginComplete(mainPermissionGranted, error, errorDetail != null ? errorDetail.getBytes(StandardCharsets.UTF_8) : null);
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		loginComplete(HasGrantedPermissions(mRequestedPermissions), OK, null);
	}

	@Override
	public void onCancel() {
		// As on success, the permission flag is taken from whatever token is current at the moment
		// of the callback.
		loginComplete(HasGrantedPermissions(mRequestedPermissions), CANCEL, null);
	}

	@Override
	public void onError(FacebookException e) {
		loginComplete(false, EXCEPTION, e.toString());
	}

	private boolean IsLoggedIn() {
		return (AccessToken.getCurrentAccessToken() != null);
	}
	
	/**
	 * Returns false when there is no token or no permission set. Otherwise it returns true only if
	 * every requested permission is among the granted ones.
	 */
	private boolean HasGrantedPermissions(Collection< String> permissionsRequested) {
		if (AccessToken.getCurrentAccessToken() == null) {
			return false;
		}
		Set<String> permissionsGranted = AccessToken.getCurrentAccessToken().getPermissions();
		return permissionsGranted != null && permissionsGranted.containsAll(permissionsRequested);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns whether the CallbackManager handled the result. init must have run first, or
		// mCallbackManager is null.
		return mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Status codes sent to nativeLoginComplete; the native side must use the same three values.
	 */
	private final static int OK = 0;
	private final static int CANCEL = 1;
	private final static int EXCEPTION = 2;

	// Callback for login result. Status is OK, CANCEL or EXCEPTION; details are only set on EXCEPTION
	private static native void nativeLoginComplete(boolean mainPermissionGranted, int status, byte[] status_details);

	/**
	 * Implemented in native code; receives the token as UTF-8 bytes.
	 */
	private static native void nativeToken(byte[] token);
}
