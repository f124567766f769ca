/*
 * Lazily created singleton that owns one Volley RequestQueue. getInstance uses double-checked
 * locking on a volatile field, so concurrent first calls still get one instance. init must run
 * first: until then addRequest silently drops requests and getRequestQueue returns null.
 */
package com.example.donglesettings.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class CloudConnector {
    private static volatile CloudConnector cloudConnector;
    private RequestQueue requestQueue = null;

    private CloudConnector() {
    }

    public static CloudConnector getInstance() {
        if (cloudConnector == null) {
            synchronized (CloudConnector.class) {
                if (cloudConnector == null) {
                    cloudConnector = new CloudConnector();
                }
            }
        }
        return cloudConnector;
    }

    public void init(Context context) {
        // Only the first call creates and starts the queue; later calls are ignored, even with
        // another Context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
            requestQueue.start();
        }
    }

    public <T> void addRequest(Request<T> request) {
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
