/*
 * Gets the privacy policy URL by passing a resource key to the application's authenticator. The
 * application context must be a BaseApplication, or the cast throws.
 */
package com.draviria.apple1.privacy;

import android.content.Context;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.BaseApplication;

public class PrivacyPolicy {
    public static String getPrivacyPolicyUrl(Context context) {
        String constant = context.getString(R.string.privacy_policy_backend_constant);
        return ((BaseApplication) (context.getApplicationContext())).getAuthenticator().getRemoteString(constant);
    }
}
