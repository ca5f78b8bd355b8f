/*
 * Gson model of a JSON message that adds text, key, date and from/to fields to the inherited code
 * and msg.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class PartnerMqttMessage extends StandardResponse
{
    @SerializedName("text")
    String text;

    @SerializedName("msgKey")
    String msgKey;

    @SerializedName("date")
    String date;

    /**
     * A primitive boolean, so a missing key leaves it false.
     */
    @SerializedName("always")
    boolean always;

    @SerializedName("from")
    String from;

    @SerializedName("to")
    String to;
}
