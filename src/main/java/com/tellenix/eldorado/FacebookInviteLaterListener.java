/*
 * Click handler for the later button: stamps the current time as the reminder date, which holds
 * prompts back for one day, then saves and closes the dialog.
 */
package com.tellenix.eldorado;

import android.app.Dialog;
import android.view.View;

import java.util.Date;

class FacebookInviteLaterListener implements View.OnClickListener
{
    final FacebookHelper helper;
    final Dialog rateDialog;
    FacebookInviteLaterListener(FacebookHelper helper, Dialog dialog) {
        this.helper = helper;
        this.rateDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        helper.mReminderRequestDate = new Date();
        helper.saveSettings();
        rateDialog.dismiss();
    }
    
}
