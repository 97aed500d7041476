package si.valrinia.next.mobile.common.security;

import com.google.gson.annotations.SerializedName;

/**
 * The token the backend answers a login or a refresh with. expires_in is its lifetime in seconds.
 */
public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
