/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that can't be had here.
 * Opening a session signs in the stand-in's own user with the permissions asked for, new
 * permissions update the token, and closing clears it. Session state is delivered to the status
 * callbacks on the main thread, as the SDK does.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TOKEN_CACHE = "com.facebook.stub.TokenCache";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        String cached = cache().getString(applicationId, null);
        if (cached != null) {
            String[] fields = cached.split("\\|", -1);
            accessToken = fields[0];
            expirationDate = new Date(Long.parseLong(fields[1]));
            if (fields[2].length() > 0) {
                permissions.addAll(Arrays.asList(fields[2].split(",")));
            }
            state = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // Only the field changes here: the previous session is not closed and nothing is
        // broadcast, unlike the Facebook SDK, which closes the old active session when a different
        // one is set.
        activeSession = session;
    }

    /**
     * The stand-in saves no session state into bundles, so there is nothing to restore.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Signs in with the requested read permissions, keeping those of a cached token.
     */
    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        if (accessToken == null) {
            // No login screen is shown: the token is made at once, where the Facebook SDK starts
            // its login flow and finishes through onActivityResult.
            issueToken();
        }
        // Callbacks hear only OPENED, since OPENING is set without being posted; the Facebook SDK
        // also reports OPENING to them.
        state = SessionState.OPENING;
        changeState(SessionState.OPENED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions can only be requested for an open session.");
        }
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        issueToken();
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        cache().edit().remove(applicationId).commit();
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        changeState(SessionState.CLOSED);
    }

    /**
     * No login activity is started by the stand-in, so there is never a result to take.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    private void issueToken() {
        accessToken = "stub" + UUID.randomUUID().toString().replace("-", "");
        expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME);
        cache().edit().putString(applicationId, accessToken + "|" + expirationDate.getTime() + "|"
                + TextUtils.join(",", permissions)).commit();
    }

    private void changeState(final SessionState newState) {
        state = newState;
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : targets) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }

    /**
     * The user the stand-in signs in: the same one for every session of an application.
     */
    com.facebook.model.GraphUser getUser() {
        final String id = String.valueOf(Math.abs(("user:" + applicationId).hashCode()));
        return new com.facebook.model.GraphUser() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getFirstName() {
                return "Player";
            }
        };
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static final class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The behaviour is ignored, unlike the Facebook SDK, where it chooses between the Facebook
         * app and a web dialog for the login.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
