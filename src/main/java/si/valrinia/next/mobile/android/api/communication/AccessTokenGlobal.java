package si.valrinia.next.mobile.android.api.communication;

import com.google.gson.annotations.SerializedName;

import si.valrinia.next.mobile.common.security.AccessToken;

/**
 * The global service's token also carries a refresh token.
 */
public class AccessTokenGlobal extends AccessToken {

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }
}
