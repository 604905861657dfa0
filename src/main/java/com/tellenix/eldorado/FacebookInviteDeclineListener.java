/*
 * Click handler for the no-thanks button: sets the declined flag, which blocks prompts until a new
 * version code resets it, persists it, and closes the dialog.
 */
package com.tellenix.eldorado;

import android.app.Dialog;
import android.view.View;

class FacebookInviteDeclineListener implements View.OnClickListener
{
    final FacebookHelper helper;
    final Dialog rateDialog;
    FacebookInviteDeclineListener(FacebookHelper helper, Dialog dialog) {
        this.helper = helper;
        this.rateDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        helper.mDeclinedToRate = true;
        helper.saveSettings();
        rateDialog.dismiss();
    }
    
}
