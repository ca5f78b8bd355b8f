/*
 * Gson request body carrying the API key under "apiKey".
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class BrokerInfoRequest {

    @SerializedName("apiKey")
    String apiKey;

}
