/*
 * Sends a fixed email through EmailUtils.sendEmail, with the address, subject and body read from
 * this app's string resources.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.content.res.Resources;

import unnamed.EmailUtils;

public class Email30659 {

    public void runIntent(Context context) {
        // The strings come from the application context's resources, while the caller's own
        // context is what goes to sendEmail.
        Resources r = context.getApplicationContext().getResources();
        EmailUtils.sendEmail(context, r.getString(R.string.Email30659_address),
                r.getString(R.string.Email30659_subject),
                r.getString(R.string.Email30659_text));
    }

}
