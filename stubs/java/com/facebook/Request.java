/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that can't be had here.
 * Opening a session signs in the stand-in's own user with the permissions asked for, new
 * permissions update the token, and closing clears it. Session state is delivered to the status
 * callbacks on the main thread, as the SDK does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    /**
     * Asks for the signed-in user; it answers only for an open session.
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * This returns nothing here, where the SDK returns the RequestAsyncTask running the batch.
     */
    public static void executeBatchAsync(final Request... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    if (request.session != null && request.session.isOpened()) {
                        request.callback.onCompleted(request.session.getUser(), new Response(null));
                    } else {
                        request.callback.onCompleted(null, new Response(new FacebookRequestError("The session is not open")));
                    }
                }
            }
        });
    }
}
