package so.partner.lib.android.network.volley.toolbox;

import com.android.volley.toolbox.HurlStack;

/**
 * The library's Volley stack: HttpURLConnection serves both http and https.
 */
public class SslHttpStack extends HurlStack {
}
