/*
 * Click handler for the invite button: broadcasts an action to show the invite and marks the
 * current version as handled, so no prompt appears until the version code changes. It then saves
 * and closes the dialog.
 */
package com.tellenix.eldorado;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class FacebookInviteAcceptListener implements View.OnClickListener
{
    final FacebookHelper helper;
    final Dialog rateDialog;
    FacebookInviteAcceptListener(FacebookHelper helper, Dialog dialog) {
        this.helper = helper;
        this.rateDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent("com.tellenix.eldorado.sku2.broadcast.show_fb_invite");
        helper.mContext.sendBroadcast(i);
        helper.mRatedCurrentVersion = true;
        helper.saveSettings();
        rateDialog.dismiss();
    }
    
}
