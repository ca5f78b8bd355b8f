/*
 * Lazily builds one Volley RequestQueue over SslHttpStack that all callers share. Double-checked
 * locking on the class, with a volatile field, creates it once even under concurrent first calls.
 */
package so.partner.lib.android.mqtt;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import so.partner.lib.android.network.volley.toolbox.SslHttpStack;

class CommonRequestQueue {

    private static volatile RequestQueue queue;

    private CommonRequestQueue() {
    }

    static RequestQueue getQueue(Context context) {
        if (queue == null) {
            synchronized (CommonRequestQueue.class) {
                if (queue == null) {
                    // Only the Context of the first call is used; later contexts are ignored.
                    queue = Volley.newRequestQueue(context, new SslHttpStack());
                }
            }
        }
        return queue;
    }
}
