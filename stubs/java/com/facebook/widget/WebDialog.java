/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that can't be had here.
 * Opening a session signs in the stand-in's own user with the permissions asked for, new
 * permissions update the token, and closing clears it. Session state is delivered to the status
 * callbacks on the main thread, as the SDK does.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

/**
 * The requests dialog: Send completes it with a request id and the recipients asked for, Cancel
 * completes it with an error.
 */
public class WebDialog extends AlertDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, final Bundle parameters, final OnCompleteListener listener) {
        super(context);
        setMessage(parameters.getString("message"));
        setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                values.putString("request", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())));
                String to = parameters.getString("to");
                if (to != null && to.length() > 0) {
                    String[] recipients = to.split(",");
                    for (int i = 0; i < recipients.length; i++) {
                        values.putString("to[" + i + "]", recipients[i]);
                    }
                }
                listener.onComplete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel gives a plain FacebookException here; the SDK gives
                // FacebookOperationCanceledException.
                listener.onComplete(new Bundle(), new FacebookException("User canceled the request"));
            }
        });
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, though the SDK's dialog sends its access token.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, parameters, listener);
        }
    }
}
