/*
 * Carries one refresh token, which Gson writes under the JSON key refresh_token.
 */
package si.valrinia.next.mobile.android.api.communication.Requests;

import com.google.gson.annotations.SerializedName;

public class AccessTokenGlobalRefreshRequest {

    @SerializedName("refresh_token")
    private final String refreshToken;

    public AccessTokenGlobalRefreshRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
