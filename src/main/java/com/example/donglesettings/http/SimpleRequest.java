/*
 * Volley POST request that reports only the HTTP status code, with the params map sent as the form
 * body through getParams. parseNetworkResponse calls the listener directly on Volley's network
 * thread, not the main thread. deliverResponse is empty, so the normal delivery path is unused,
 * while errors still reach errorListener as usual.
 */
package com.example.donglesettings.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class SimpleRequest extends Request<Integer> {

   private Response.Listener<Integer> listener;
   private Map<String, String> params;

    public SimpleRequest(String url, Response.Listener<Integer> listener, Response.ErrorListener errorListener,
                          Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
        // Volley adds timeout × multiplier after each retry, so with 1.0 the timeout doubles per
        // attempt: 15 s, 30 s, 60 s, 120 s.
        setRetryPolicy(new DefaultRetryPolicy(
                15000, //超时时间
                3,//最大重试次数
                1.0F));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }


    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        if(listener !=null){
            listener.onResponse(response.statusCode);
        }
        return Response.success(response.statusCode,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Integer response) {

    }


}
