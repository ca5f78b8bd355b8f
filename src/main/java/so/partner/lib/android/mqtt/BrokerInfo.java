/*
 * Gson model holding the broker address string read from the "broker" field.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class BrokerInfo {

    @SerializedName("broker")
    String broker;

}
