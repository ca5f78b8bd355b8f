package so.partner.lib.android.network.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends a JSON body (none when it is null) and parses the response with Gson into the given class.
 */
public class JsonRequest<T> extends com.android.volley.toolbox.JsonRequest<T> {

    private final Class<T> mResponseClass;
    private final Map<String, String> mHeaders;

    /**
     * @param headers     extra request headers, or null for none
     * @param retryPolicy the retry policy, or null for Volley's default
     */
    public JsonRequest(int method, String url, String jsonBody, Class<T> responseClass, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener, RetryPolicy retryPolicy) {
        // A null body sends a request without one.
        super(method, url, jsonBody, listener, errorListener);
        mResponseClass = responseClass;
        mHeaders = headers;
        // With no policy given, Volley's default stays in force.
        if (retryPolicy != null) {
            setRetryPolicy(retryPolicy);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Given headers replace the default ones and are not merged with them.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    /**
     * A body that is not JSON of the response class is a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and is utf-8 when the header names
            // none.
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")));
            T result = new Gson().fromJson(json, mResponseClass);
            // Gson gives null for an empty body, so an empty response is also a ParseError.
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }
}
