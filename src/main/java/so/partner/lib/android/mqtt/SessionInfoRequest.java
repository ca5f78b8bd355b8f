/*
 * Gson model of a JSON object with four string fields: type, device, alias and apiKey.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class SessionInfoRequest
{
    @SerializedName("type")
    String type;

    @SerializedName("device")
    String device;

    @SerializedName("alias")
    String alias;

    @SerializedName("apiKey")
    String apiKey;
}
