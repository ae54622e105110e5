// Stand-in for the Tnk ad-offerwall SDK, which no registry serves: only the members this app
// calls. No offerwall is reached and no points are ever earned.
package com.tnkfactory.ad;

import android.content.Context;

/**
 * Receives the answer of a TnkSession call.
 */
public interface ServiceCallback {
    void onReturn(Context context, Object result);
}
