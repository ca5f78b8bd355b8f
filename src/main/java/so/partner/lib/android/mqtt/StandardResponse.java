/*
 * Gson base model that maps the code and msg JSON keys to strings; the response and message
 * classes here extend it.
 */
package so.partner.lib.android.mqtt;

import com.google.gson.annotations.SerializedName;

class StandardResponse
{
    @SerializedName("code")
    String  code;
    @SerializedName("msg")
    String  msg;
}
