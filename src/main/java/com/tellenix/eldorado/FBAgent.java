/*
 * Drives Facebook login through a looping state machine over FBState, with the Facebook SDK's
 * session callbacks and Graph request callbacks feeding results back into it. doFacebookState()
 * starts at init, stops early for a guest session, then waits for login, fetches the user's id and
 * first name, asks for any missing write permissions, and finally stores the access token and
 * expiry and posts a didlogin notification. Session status changes arrive in call(), which either
 * answers a stand-alone permission request from doRequestFacebookPermissions through a Lua handler
 * id, or passes them to onSessionStateChange to move the machine on. All state lives in the single
 * instance from sharedManager(), and initialize() must supply the activity before any method that
 * builds sessions, dialogs or UI-thread tasks runs.
 */
package com.tellenix.eldorado;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.tellenix.eldorado.sku2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The same instance is registered as the status callback for login opens and for permission
 * requests, so call() has to tell the two kinds of reply apart.
 */
public class FBAgent implements Session.StatusCallback {
    private static final Logger logger = LoggerFactory.getLogger(FBAgent.class);

    /**
     * A permission counts as write (publish) when its name starts with either prefix or is in
     * OTHER_PUBLISH_PERMISSIONS; for example "publish_actions" is write and "email" is read.
     */
    private static final String PUBLISH_PERMISSION_PREFIX = "publish";
    private static final String MANAGE_PERMISSION_PREFIX = "manage";
    /**
     * Double-brace initialisation: an anonymous HashSet subclass filled in its instance
     * initialiser.
     */
    private static final Set<String> OTHER_PUBLISH_PERMISSIONS = new HashSet<String>() {{
        add("ads_management");
        add("create_event");
        add("rsvp_event");
    }};

    /**
     * States walked by doFacebookState; passing NULLSTATE to it keeps the current state instead of
     * overwriting it.
     */
    public enum FBState {
        NULLSTATE,
        init,
        start,
        needsLogin,
        loginWaiting,
        loginSuccessful,
        loginUnsuccessful,
        waitWritePermissionsAccessToken,
        writePermissionsAccessToken,
        needsUserInfo,
        userInfoRequestWaiting,
        userInfoSuccess,
        userInfoFailed,
        recoveryStart,
        recoveryReauthorize,
        userLoggedIn,
        complete
    }

    /**
     * Read by onSessionStateChange to decide whether an exception or a token update belongs to the
     * write-permission step.
     */
    private FBState m_FBState = FBState.NULLSTATE;
    /**
     * True from the moment doRequestFacebookPermissions sends a request until the next call()
     * callback, which is then treated as that request's reply rather than a login event.
     */
    private boolean _isStandAlonePermissionsRequest = false;
    /**
     * Lua handler to answer for the pending stand-alone permission request; 0 means no reply is
     * sent, and it is reset to 0 after each reply.
     */
    private int _luaCallbackId = 0;

    private static FBAgent singletonObject;

    /**
     * Lazily created and synchronized so concurrent first calls get the same instance;
     * openFacebookSession also passes this instance as the restore callback.
     */
    public static synchronized FBAgent sharedManager() {
        if (singletonObject == null) {
            singletonObject = new FBAgent();
        }
        return singletonObject;
    }

    private eldorado _eldorado;

    /**
     * Must run before any path that uses _eldorado, such as runOnUiThread, session builders or web
     * dialogs.
     */
    public void initialize(eldorado app) {
        _eldorado = app;
    }


    //overridden method that gets called back when session status changes
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // The first callback after a stand-alone request is answered with JSON: an exception gives
        // result "err" with the token and message, an open session with OPENED_TOKEN_UPDATED gives
        // "success", any other open state gives "token_not_updated", and no open session gives
        // "no_active_facebook_session".
        logger.debug("sessionStateChanged");
        Session activeSession = Session.getActiveSession();
        logger.info("activeSession nil={} state={}", (activeSession == null) ? "yes" : "no", state);
        // The flag is cleared at once, so only one callback is consumed as the reply and later
        // ones reach the state machine.
        if (_isStandAlonePermissionsRequest) {
            _isStandAlonePermissionsRequest = false;
            if (exception != null) {
                logger.error("Facebook call exception. e={}", exception.toString());
                if (_luaCallbackId != 0) {
                    int theLuaCallbackId = _luaCallbackId;
                    JNIUtils.callLuaHandlerWithString(theLuaCallbackId, "{\"result\":\"err\", \"fb_auth_token\":\"" + session.getAccessToken() + "\", \"error\":\"" + exception.getMessage() + "\"}");
                }
            } else if (session != null && session.isOpened()) {
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    logger.info("OPENED_TOKEN_UPDATED, new auth token: {} permissions: {}", session.getAccessToken(), activeSession.getPermissions());
                    if (_luaCallbackId != 0) {
                        int theLuaCallbackId = _luaCallbackId;
                        JNIUtils.callLuaHandlerWithString(theLuaCallbackId, "{\"result\":\"success\", \"fb_auth_token\":\"" + session.getAccessToken() + "\"}");
                    }
                } else if (_luaCallbackId != 0) {
                    int theLuaCallbackId = _luaCallbackId;
                    JNIUtils.callLuaHandlerWithString(theLuaCallbackId, "{\"result\":\"token_not_updated\", \"fb_auth_token\":\"" + session.getAccessToken() + "\"}");
                }
            } else {
                logger.error("Invalid or null Facebook Session");
                if (_luaCallbackId != 0) {
                    JNIUtils.callLuaHandlerWithString(_luaCallbackId, "{\"result\":\"no_active_facebook_session\"}");
                }
            }
            // Cleared after every outcome so a later stand-alone callback cannot reply to the same
            // handler twice.
            _luaCallbackId = 0;
        } else {
            onSessionStateChange(session, state, exception);
        }
    }

    /**
     * Registers this object on whatever session is active when started; with no active session
     * nothing is registered here.
     */
    public void onStart() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(this);
        }
    }

    /**
     * Counterpart of onStart; it removes the callback from the session active at that moment.
     */
    public void onStop() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(this);
        }
    }

    /**
     * Maps SDK events onto states: CLOSED_LOGIN_FAILED and any other exception end in
     * loginUnsuccessful (which loops back to needsLogin), OPENED gives loginSuccessful, and
     * OPENED_TOKEN_UPDATED only matters while waiting for write permissions. Other states are
     * ignored.
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Session activeSession = Session.getActiveSession();
        // Checked before the exception, so a failed or cancelled login posts "cancel" even when an
        // exception is also passed.
        if(state == SessionState.CLOSED_LOGIN_FAILED){
            // Resumes the director that showFacebookDialog paused before opening the session.
            JNIUtils.resumeDirector();
            logger.info("Facebook login canceled");
            JNIUtils.postNotification("notification.facebook.didnotlogin","cancel");
            if(activeSession != null) {
                activeSession.closeAndClearTokenInformation();
            }
            doFacebookState(FBState.loginUnsuccessful);
        }else if (exception != null) {
            // A failed write-permissions request does not abort the login flow.
            if(m_FBState==FBState.waitWritePermissionsAccessToken){
                // Moving to writePermissionsAccessToken then falls through to complete, so the
                // user stays logged in with read permissions only.
                logger.error("Could not get write permissions token. e={}", exception.toString());
                doFacebookState(FBState.writePermissionsAccessToken);
            }else{
                JNIUtils.resumeDirector();
                logger.error("Facebook onSessionStateChange: {}", exception.toString());
                JNIUtils.postNotification("notification.facebook.didnotlogin","");
                if(activeSession != null) {
                    activeSession.closeAndClearTokenInformation();
                }
                doFacebookState(FBState.loginUnsuccessful);
            }
        }else if (state == SessionState.OPENED) {
            // Starts the user-info step; the login wait ends here.
            doFacebookState(FBState.loginSuccessful);
        }else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            // A token update outside the write-permission wait is ignored.
            if (m_FBState == FBState.waitWritePermissionsAccessToken) {
                logger.info("Facebook session opened");
                doFacebookState(FBState.writePermissionsAccessToken);
            }
        }
    }

    /**
     * Public entry point; always restarts from init.
     */
    public void doFacebookState() {
        doFacebookState(FBState.init);
    }

    /**
     * A guest session has no stored Facebook token but a non-empty persist token; with both empty
     * it returns false and the login flow runs.
     */
    private boolean isGuestSession(){
        String fbAuthToken = JNIUtils.defaultsGetStringForKey("pref.fb_auth_token", "");
        String persistAuthToken = JNIUtils.defaultsGetStringForKey("pref.persist_auth_token", "");
        return fbAuthToken.length() == 0 && persistAuthToken.length() > 0;
    }

    /**
     * Each branch sets the next state and sets continueState to keep stepping in the same call;
     * branches that wait for an async result leave it false so the method returns, and the
     * callback later calls back in with the next state. For example loginSuccessful leads to
     * needsUserInfo, which posts the /me request, sets userInfoRequestWaiting and returns.
     */
    private void doFacebookState(FBState newState) {
        if (newState != FBState.NULLSTATE) {
            m_FBState = newState;
        }

        boolean continueState = false;
        do {
            continueState = false;

            if (m_FBState == FBState.init) {
                logger.info("state = FBState.init");
                // For a guest the state stays init and the loop ends without prompting for login.
                if(!isGuestSession()) {
                    m_FBState = FBState.start;
                    continueState = true;
                }
            } else if (m_FBState == FBState.start) {
                logger.info("state = FBState.start");
                // doFacebookStartState returns needsLogin or loginWaiting; loginWaiting only logs,
                // so the loop ends and waits for a session callback.
                m_FBState = doFacebookStartState();
                continueState = true;
            } else if (m_FBState == FBState.needsLogin) {
                // For a guest, needsLogin stays as it is and nothing is posted; otherwise the
                // landing scene is told to ask for login and the state parks in loginWaiting.
                if(!isGuestSession()) {
                    logger.info("state = FBState.needsLogin");
                    JNIUtils.postNotification("notification.navigatescene.landing.needsLogin", "");
                    m_FBState = FBState.loginWaiting;
                }
            } else if (m_FBState == FBState.loginWaiting) {
                logger.info("state = FBState.loginWaiting");
            } else if (m_FBState == FBState.loginSuccessful) {
                logger.info("state = FBState.loginSuccessful");
                m_FBState = FBState.needsUserInfo;
                continueState = true;
            } else if (m_FBState == FBState.loginUnsuccessful) {
                logger.info("state = FBState.loginUnsuccessful");
                // A failed login loops back to needsLogin within the same call, so the user is
                // prompted again.
                m_FBState = FBState.needsLogin;
                continueState = true;
            } else if (m_FBState == FBState.needsUserInfo) {
                logger.info("state = FBState.needsUserInfo");
                // The /me request is started on the UI thread; its completion callback calls
                // doFacebookState with userInfoSuccess or userInfoFailed.
                _eldorado.runOnUiThread(new IGRunnable("", "", null) {
                    @Override
                    public void run() { doNeedsUserInfoState(); }
                });
                m_FBState = FBState.userInfoRequestWaiting;
            } else if (m_FBState == FBState.userInfoRequestWaiting) {
                logger.info("state = FBState.userInfoRequestWaiting");
            } else if (m_FBState == FBState.userInfoSuccess) {
                logger.info("state = FBState.userInfoSuccess");
                // The state is not changed here and the loop stops; doUserLoggedIn moves it to
                // userLoggedIn after re-checking the session.
                _eldorado.runOnUiThread(new IGRunnable("", "", null) {
                    @Override
                    public void run() { doUserLoggedIn(); }
                });

            } else if (m_FBState == FBState.userInfoFailed) {
                logger.info("state = FBState.userInfoFailed");
                // Recovery logs out and then lands in needsLogin through loginUnsuccessful.
                m_FBState = FBState.recoveryStart;
                continueState = true;
            } else if(m_FBState == FBState.userLoggedIn){
                logger.info("state = FBState.userLoggedIn");
                m_FBState = FBState.waitWritePermissionsAccessToken;
                continueState = true;
            } else if (m_FBState == FBState.waitWritePermissionsAccessToken) {
                logger.info("state = FBState.waitWritePermissionsAccessToken");
                // Write permissions come from the stored permission list filtered to publish
                // names; with the default list that is just publish_actions.
                Session activeSession = Session.getActiveSession();
                if (activeSession != null && activeSession.isOpened()) {
                    List<String> writePerms = getFacebookWritePerms();
                    if (writePerms != null && writePerms.size() > 0) {
                        List<String> currentPermissions = activeSession.getPermissions();
                        List<String> missingPermissions = new ArrayList();
                        for (String requiredPermission : writePerms) {
                            if (!currentPermissions.contains(requiredPermission)) {
                                missingPermissions.add(requiredPermission);
                            }
                        }
                        if (missingPermissions.size() > 0) {
                            // When any are missing the whole write list is requested, not only the
                            // missing ones; the loop then stops and onSessionStateChange continues
                            // on OPENED_TOKEN_UPDATED or an exception.
                            logger.info("Requesting write permissions: {}", writePerms);
                            Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
                                    _eldorado, writePerms);
                            activeSession.addCallback(this);
                            requestNewPublishPermissions(activeSession, reauthRequest);
                        } else {
                            logger.info("Session already has write permissions");
                            m_FBState = FBState.writePermissionsAccessToken;
                            continueState = true;
                        }
                    } else {
                        logger.trace("No write permissions");
                        m_FBState = FBState.writePermissionsAccessToken;
                        continueState = true;
                    }
                } else {
                    // Without an open session the write step cannot run, so the flow returns to
                    // needsLogin.
                    logger.trace("We should be asking for write permissions, but there's no active FB Session. Trying to relogin again");
                    m_FBState = FBState.needsLogin;
                    continueState = true;
                }
            } else if (m_FBState == FBState.writePermissionsAccessToken) {
                logger.info("FBState.writePermissionsAccessToken, write permissions request finished");
                // Reached whether or not the write permissions were granted.
                m_FBState = FBState.complete;
                continueState = true;
            } else if (m_FBState == FBState.recoveryStart) {
                logger.info("state = FBState.recoveryStart");

                doRecoverState();

                m_FBState = FBState.loginUnsuccessful;
                continueState = true;
            } else if (m_FBState == FBState.complete) {
                logger.info("state = FBState.complete");
                // Pairs with the pauseDirector in showFacebookDialog.
                JNIUtils.resumeDirector();
                Session activeSession = Session.getActiveSession();
                // getTime gives the expiry as milliseconds since the epoch, which storeFBAuthData
                // saves as access_expires.
                long dateTicks = activeSession.getExpirationDate().getTime();

                storeFBAuthData(activeSession.getAccessToken(), dateTicks);
                logger.debug("Storing FB auth token: {} with permissions: {}", activeSession.getAccessToken(), activeSession.getPermissions());
                if (EldoradoApplication.IS_DEBUG() && activeSession!=null) {
                    String appId = activeSession.getApplicationId();
                    logger.info("App ID when creating Facebook: {}", appId);
                }

                JNIUtils.postNotification("notification.facebook.didlogin", "");
            }
        } while (continueState);
    }

    /**
     * An UnsupportedOperationException from the SDK is logged and not rethrown, so the caller
     * carries on as if the request had been sent.
     */
    private void requestNewPublishPermissions(Session session, Session.NewPermissionsRequest request) {
        try {
            session.requestNewPublishPermissions(request);
        } catch (UnsupportedOperationException ex) {
            logger.error("Exception requesting publish permissions. ex={}", ex.toString());
        }
    }

    /**
     * Same handling as requestNewPublishPermissions, for read permissions.
     */
    private void requestNewReadPermissions(Session session, Session.NewPermissionsRequest request) {
        try {
            session.requestNewReadPermissions(request);
        } catch (UnsupportedOperationException ex) {
            logger.error("Exception requesting read permissions. ex={}", ex.toString());
        }
    }


    /**
     * Takes a comma-separated list with no trimming, so "a, b" yields " b". For
     * "user_likes,publish_actions" on a session that already has user_likes, only publish_actions
     * is requested; the reply reaches Lua later through call().
     */
    public void doRequestFacebookPermissions(String permissions, int luaCallbackId) {
        logger.info("doRequestFacebookPermissions permissions={} luaCallbackId={}", permissions, luaCallbackId);
        _luaCallbackId = luaCallbackId;
        _isStandAlonePermissionsRequest = true;
        Session activeSession = Session.getActiveSession();
        if (activeSession != null && activeSession.isOpened()) {
            // An empty string splits into one empty permission, which is then checked like any
            // other.
            String[] permListArray = permissions.split(",");
            List<String> permissionsList = new ArrayList(Arrays.asList(permListArray));
            List<String> currentPermissions = activeSession.getPermissions();
            List<String> missingPermissions = new ArrayList();
            for (String requiredPermission : permissionsList) {
                if (!currentPermissions.contains(requiredPermission)) {
                    missingPermissions.add(requiredPermission);
                }
            }
            if (missingPermissions.size() > 0) {
                Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(
                        _eldorado, missingPermissions);
                activeSession.addCallback(this);
                // The request type is chosen from the first missing permission alone, so a mixed
                // list goes out as a single read or publish request.
                if (isFacebookPublishPerm(missingPermissions.get(0))) {
                    requestNewPublishPermissions(activeSession, reauthRequest);
                } else {
                    requestNewReadPermissions(activeSession, reauthRequest);
                }
            } else { // we already have the permission.
                // No request was made, so no session callback is this request's reply.
                _isStandAlonePermissionsRequest = false;
                if (_luaCallbackId != 0) {
                    JNIUtils.callLuaHandlerWithString(_luaCallbackId, "{\"result\":\"success\", \"log\":\"permission already granted\"}");
                    _luaCallbackId = 0;
                }
            }
        } else {
            logger.trace("invalid or null Session");
            logger.info("eldorado.doRequestFacebookPermissions permissions={} luaCallbackId={} returning since no session", permissions, luaCallbackId);
            _isStandAlonePermissionsRequest = false;
            if (_luaCallbackId != 0) {
                // Same value as _luaCallbackId, copied from the parameter.
                int theLuaCallbackId = luaCallbackId;
                JNIUtils.callLuaHandlerWithString(theLuaCallbackId, "{\"result\":\"no_facebook_session\"}");
                _luaCallbackId = 0;
            }
        }
    }


    /**
     * Shows a Facebook requests dialog and reports the result to the Lua handler; a handler id of
     * -1 means no Lua reply, in this method and in its no-session branch.
     */
    private void sendFBRequestDialog(final int luaCallbackId, String inviteIdArrayStr, String title, String message) {
        final int theLuaCallbackId=luaCallbackId;

        Session activeSession = Session.getActiveSession();
        if (activeSession!=null && activeSession.isOpened()) {
            Bundle params = new Bundle();
            params.putString("title", title);
            params.putString("message", message);
            // The "to" field is only sent when recipient ids were given, leaving the recipients to
            // be picked in the dialog otherwise.
            params.putString("frictionless", "1");
            if (!TextUtils.isEmpty(inviteIdArrayStr)) {
                params.putString("to", inviteIdArrayStr);
            }
            WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(_eldorado,
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            String argStr = "";
                            String resultStr="fbconnect://success";

                            if (error != null) {
                                // Case A: Error launching the dialog or sending request.
                                logger.error("Facebook Error sending gifts: {}", error.toString());
                                resultStr = "{\"result\":" + JSONObject.quote("error:" + error.getMessage()) + "}";
                            } else {
                                int i=0;
                                for (String key : values.keySet()) {
                                    if(i>0){
                                        argStr+="&";
                                    }
                                    if(key.equals("request")){
                                        String requestId = values.getString("request");
                                        argStr+="request="+requestId;
                                    }else if( key.startsWith("to[")){
                                        String uid = values.getString(key);
                                        argStr+= String.format("B%d=%s", i, uid);
                                    }
                                    i++;
                                }

                                if(!TextUtils.isEmpty(argStr)){
                                    resultStr+= "?" + argStr;
                                }

                            }

                            // The reply is delivered on the UI thread after the director is
                            // resumed.
                            _eldorado.runOnUiThread(new IGRunnable(resultStr, "", Integer.valueOf(theLuaCallbackId)) {
                                @Override
                                public void run() {
                                    JNIUtils.resumeDirector();
                                    String innerJsonStr=arg1;
                                    if(theLuaCallbackId!=-1) {
                                        JNIUtils.callLuaHandlerWithString(theLuaCallbackId, innerJsonStr);
                                    }
                                }});

                        }

                    })
                    .build();
            requestsDialog.show();

        }else{
            // With no open session the director is resumed straight away and an error JSON is
            // sent.
            JNIUtils.resumeDirector();
            if (theLuaCallbackId != -1) {
                JNIUtils.callLuaHandlerWithString(theLuaCallbackId, "{\"result\":\"error:no Facebook connection\"}");
            }
        }
    }


    /**
     * Both callers pass null, so a saved session is never restored and a fresh session is built
     * with the configured app id. It is opened for read only when in CREATED or
     * CREATED_TOKEN_LOADED, with this object as callback so the result arrives in call().
     */
    private void openFacebookSession(Bundle savedInstanceState) {
        logger.trace("openFacebookSession, start");

        // Always start from a fresh session rather than reusing the active one.
        Session session = Session.getActiveSession();
        if (session != null) {
            Session.setActiveSession(null);
            session = null;
        }

        if (session == null) {
            if (savedInstanceState != null) {
                logger.trace("openFacebookSession, restore session");
                session = Session.restoreSession(_eldorado, null, sharedManager(), savedInstanceState);
            }
            if (session == null) {
                logger.trace("openFacebookSession, creating new session");
                String fbAppId = getFacebookID();
                session = new Session.Builder(_eldorado).setApplicationId(fbAppId).build();
            }
        }

        logger.trace("openFacebookSession, setting active session");
        Session.setActiveSession(session);

        SessionState curState = session.getState();
        // A freshly built session is CREATED, or CREATED_TOKEN_LOADED when the SDK found a cached
        // token; any other state is made active without opening it.
        if (curState.equals(SessionState.CREATED_TOKEN_LOADED) ||
                curState.equals(SessionState.CREATED)) {
            logger.trace("openFacebookSession, open for read");

            List<String> readOnlyPerms = getFacebookReadPerms();

            logger.trace("openRequest.setPermissions({})", readOnlyPerms);
            // Only read permissions go in the open request; write permissions are asked for later
            // in the waitWritePermissionsAccessToken step.
            Session.OpenRequest openRequest = new Session.OpenRequest(_eldorado)
                    .setCallback(this)
                    .setPermissions(readOnlyPerms)
                    .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            session.openForRead(openRequest);
        }

        logger.trace("openFacebookSession, complete");
    }

    /**
     * Public so it can run as the UI-thread task posted by the needsUserInfo state; without an
     * open session it fails straight away into userInfoFailed.
     */
    public void doNeedsUserInfoState() {
        logger.trace("doNeedsUserInfoState");

        Session session = Session.getActiveSession();

        if (session == null || !session.isOpened()) {
            logger.error("doNeedsUserInfoState.  FBSession is null or not opened");
            doFacebookState(FBState.userInfoFailed);
            return;
        }

        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {

                logger.trace("doNeedsUserInfoState, onCompleted");

                Session curSession = Session.getActiveSession();
                FacebookRequestError err = response.getError();
                // Success needs an active session, a user and no response error; anything else
                // goes to userInfoFailed, which logs out and asks for login again.
                if (curSession != null && user != null && err == null) {
                    String userId = user.getId();
                    String firstName = user.getFirstName();

                    // The user id is always stored, while the first name is stored in both
                    // preference stores only when it is non-empty.
                    JNIUtils.defaultsSetStringForKey("pref.fb_userid", userId);
                    if(!TextUtils.isEmpty(firstName)){
                        JNIUtils.defaultsSetStringForKey("pref.fb_firstname", firstName);
                        DefaultsManager.setAppString("pref.fb_firstname", firstName);
                    }


                    doFacebookState(FBState.userInfoSuccess);
                } else {
                    String errorMessage = (err != null) ? err.getErrorMessage() : "curSession = null or user = null";
                    logger.error("Facebook user info request failed: {}", errorMessage);
                    doFacebookState(FBState.userInfoFailed);
                }
            }
        });

        // Sends the request asynchronously; the state stays userInfoRequestWaiting until
        // onCompleted runs.
        Request.executeBatchAsync(request);

    }

    /**
     * Re-checks the session before the write-permission step, falling back to needsLogin if it has
     * closed meanwhile.
     */
    private void doUserLoggedIn() {
        logger.trace("doUserLoggedIn");
        Session activeSession = Session.getActiveSession();
        if (activeSession != null && activeSession.isOpened()) {
            doFacebookState(FBState.userLoggedIn);
        } else {
            logger.error("User logged in but session invalid");
            doFacebookState(FBState.needsLogin);
        }
    }

    /**
     * Recovery is simply a full logout; doFacebookState then moves on to loginUnsuccessful.
     */
    private void doRecoverState() {
        logger.info("FB state: start recovery by logging out");
        doFacebookLogout();
    }

    /**
     * Public; the session is closed and its token cleared only when open, but the director resume,
     * the stored-token clearing and the didlogout notification happen every time.
     */
    public void doFacebookLogout() {
        logger.trace("logout");

        Session activeSession = Session.getActiveSession();

        if (activeSession != null && activeSession.isOpened()) {
            activeSession.closeAndClearTokenInformation();
        } else {
            logger.info("logout - appear to already be logged out.  session is closed");
        }

        JNIUtils.resumeDirector();
        fbDidLogout();
    }

    private void fbDidLogout() {
        logger.info("Facebook did logout");

        // Undoes storeFBAuthData: both token copies become empty and the expiry becomes 0.
        DefaultsManager.setAppString("access_token", "");
        DefaultsManager.setAppLong("access_expires", 0L);
        JNIUtils.defaultsSetStringForKey("pref.fb_auth_token", "");

        JNIUtils.postNotification("notification.facebook.didlogout", "");
    }

    /**
     * For "7&id1,id2&Gift&Enjoy" this gives callback 7, recipients "id1,id2", title "Gift" and
     * message "Enjoy"; for "7" the other three stay empty.
     */
    public void showFacebookGiftDialog(String argStr) {
        // argStr: callbackId&inviteIdArray&title&message
        String[] tokens = argStr.split("&");
        // A non-numeric first token makes Integer.valueOf throw NumberFormatException.
        int callbackId = Integer.valueOf(tokens[0]);
        String inviteIdArray = "";
        String title = "";
        String message = "";
        // A title or message containing "&" is split further, and any tokens after the fourth are
        // dropped.
        if (tokens.length > 1) {
            inviteIdArray = tokens[1];
            title = tokens.length > 2 ? tokens[2] : "";
            message = tokens.length > 3 ? tokens[3] : "";
        }
        sendFBRequestDialog(callbackId, inviteIdArray, title, message);
    }


    /**
     * The token is written to both preference stores, and the expiry, in milliseconds, to
     * DefaultsManager only.
     */
    private void storeFBAuthData(String accessToken, long dateTicks) {
        DefaultsManager.setAppString("access_token", accessToken);
        DefaultsManager.setAppLong("access_expires", dateTicks);
        JNIUtils.defaultsSetStringForKey("pref.fb_auth_token", accessToken);

    }


    /**
     * Invite dialog with the message from the app's string resource and no preset recipients; the
     * result is only logged and nothing is sent back to Lua.
     */
    public void fbShowInviteDialog() {

        Session activeSession = Session.getActiveSession();
        if (activeSession != null && activeSession.isOpened()) {

            Bundle params = new Bundle();
            params.putString("message", _eldorado.getString(R.string.fbhelper_post_message));
            params.putString("frictionless", "1");

            WebDialog requestsDialog = (
                    new WebDialog.RequestsDialogBuilder(_eldorado,
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error != null) {
                                // Case A: Error launching the dialog or sending request.
                                logger.error("Facebook Error inviting: {}", error.toString());
                            } else {
                                // we explicitly do nothing.
                                logger.debug("Invited friends dialog complete");
                            }
                        }

                    })
                    .build();
            requestsDialog.show();
        } else {
            logger.error("No active session for showing invite dialog");
        }
    }

    /**
     * A stored pref.fb_app_id overrides the app constant.
     */
    private String getFacebookID() {
        return JNIUtils.defaultsGetStringForKey("pref.fb_app_id", JNIUtils.getAppConstFacebookAppID());
    }

    /**
     * Null is never a publish permission.
     */
    private boolean isFacebookPublishPerm(String s) {
        return s != null && (s.startsWith(PUBLISH_PERMISSION_PREFIX)
                || s.startsWith(MANAGE_PERMISSION_PREFIX)
                || OTHER_PUBLISH_PERMISSIONS.contains(s));
    }

    /**
     * Each name lands in exactly one list because the two conditions are complementary. With the
     * default list, read gives email, user_birthday, friends_online_presence and friends_likes,
     * and write gives publish_actions.
     */
    private List<String> getFacebookPerms(boolean isPublish) {
        String[] perms = JNIUtils.defaultsGetStringForKey("pref.fb_permissions", "email,publish_actions,user_birthday,friends_online_presence,friends_likes").split(",");
        List<String> result = new ArrayList();
        for (String s : perms) {
            if (isPublish && (isFacebookPublishPerm(s))) {
                result.add(s);
            } else if (!isPublish && !isFacebookPublishPerm(s)) {
                result.add(s);
            }
        }
        return result;
    }

    private List<String> getFacebookReadPerms() {
        return getFacebookPerms(false);
    }

    private List<String> getFacebookWritePerms() {
        return getFacebookPerms(true);
    }

    /**
     * Only a cached token (CREATED_TOKEN_LOADED) leads to a silent open through
     * openFacebookSession and the loginWaiting state; any other state returns needsLogin.
     */
    private FBState doFacebookStartState() {
        logger.debug("DoFacebookStartState()");

        FBState retValue = FBState.loginWaiting;
        Session activeSession = Session.getActiveSession();
        // A session built here is only inspected and is not made active; openFacebookSession
        // builds its own.
        if (activeSession == null) {
            String fbAppId = getFacebookID();
            activeSession = (new Session.Builder(_eldorado)).setApplicationId(fbAppId).build();
        }

        if (activeSession == null || activeSession.getState() != SessionState.CREATED_TOKEN_LOADED) {
            retValue = FBState.needsLogin;
        } else {
            openFacebookSession(null);
        }
        return retValue;
    }

    /**
     * Public entry point for an interactive login: it pauses the director, which the success,
     * failure and logout paths resume, then opens a fresh session whose callbacks drive the state
     * machine.
     */
    public void showFacebookDialog() {
        logger.info("authorizing via facebook");
        JNIUtils.pauseDirector();

        openFacebookSession(null);
    }

}
