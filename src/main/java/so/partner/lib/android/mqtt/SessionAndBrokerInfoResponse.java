/*
 * Gson wrapper that holds the StandardResponse code and msg plus a SessionAndBrokerInfo read from
 * the data key.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class SessionAndBrokerInfoResponse extends StandardResponse
{
    @SerializedName("data")
    SessionAndBrokerInfo data;
}
