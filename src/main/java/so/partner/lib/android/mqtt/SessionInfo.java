/*
 * Gson model of the nested session object, whose only field is the sid string.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class SessionInfo
{
    @SerializedName("sid")
    String sid ;
}
