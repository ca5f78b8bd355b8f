/*
 * Standard response whose "data" field holds the BrokerInfo.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class BrokerInfoResponse extends StandardResponse {

    @SerializedName("data")
    BrokerInfo data;

}
