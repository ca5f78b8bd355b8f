/*
 * Gson model that adds a nested session object to the fields inherited from BrokerInfo.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class SessionAndBrokerInfo extends BrokerInfo
{
    @SerializedName("session")
    SessionInfo session;
}
