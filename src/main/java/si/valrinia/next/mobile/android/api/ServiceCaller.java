/*
 * Sends the app's calls to a backend service over HTTP and turns the replies into strings, bytes,
 * booleans or exceptions. Every method builds a fresh client and a URL from
 * ABase.getServiceAddress(). Authenticated calls copy the token type and token from
 * ABase.getAccessToken() into an Authorization header. Status codes 400 and 500 become
 * ServerErrorException and 401 becomes UnauthorizedException. A body of exactly "Restart" becomes
 * ServerDemandsAppRestartException. On socket or connect timeouts, callDllSimple and
 * UnauthorizedGet move the current activity to the login screen on the UI thread and return an
 * empty string.
 */
package si.valrinia.next.mobile.android.api;

import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;

import si.valrinia.next.mobile.R;
import si.valrinia.next.mobile.android.ABase;
import si.valrinia.next.mobile.android.api.communication.AccessTokenGlobal;
import si.valrinia.next.mobile.android.api.communication.Requests.AccessTokenGlobalRefreshRequest;
import si.valrinia.next.mobile.android.security.AAuthentication;
import si.valrinia.next.mobile.common.conversion.GSerialization;
import si.valrinia.next.mobile.common.errorhandling.ServerDemandsAppRestartException;
import si.valrinia.next.mobile.common.errorhandling.ServerErrorException;
import si.valrinia.next.mobile.common.errorhandling.UnauthorizedException;
import si.valrinia.next.mobile.common.misc.GActivityHelper;
import si.valrinia.next.mobile.common.old_logic.security.SLogin;
import si.valrinia.next.mobile.common.security.AccessToken;

public class ServiceCaller {

    static final String TAG = "ServiceCaller_K";

    /**
     * Reports its result through the authentication callbacks, not a return value. A 400, 401 or
     * 500 reply throws out of this method and never reaches onLoginFailure, because the status
     * check runs before deserializing and only IOException is caught around it.
     */
    public void login(SLogin login, final AAuthentication authentication) throws ServerErrorException, UnauthorizedException {

        // Uses 60-second timeouts here instead of the 500 seconds used by the other calls.
        CloseableHttpClient client = createHttpClient(60);

        String url = ABase.getServiceAddress() + "/api/login";
        HttpPost post = new HttpPost(url);
        Log.d(TAG, post.toString());

        StringEntity params = new StringEntity(GSerialization.serialize(login), HTTP.UTF_8);
        params.setContentType("application/json");
        post.addHeader("content-type", "application/json;charset=UTF-8");
        post.setEntity(params);

        InputStream stream = null;

        HttpResponse response = null;
        try {
            response = client.execute(post);
            Log.d(TAG, "after post");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, Log.getStackTraceString(e));

        }
        // The response is null only when execute threw an IOException above, which gives the
        // resource-based failure message in the else branch.
        if (response != null) {
            HttpEntity entity = response.getEntity();
            try {
                stream = entity.getContent();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, Log.getStackTraceString(e));
            }
            try {
                // The body is read once into a string so that the same text feeds both the status
                // check and the token deserialization.
                final String responseBody = IOUtils.toString(stream, HTTP.UTF_8);
                checkResponseCodes(response, responseBody);
                authentication.onLoginSuccess(deserializeAccessToken(responseBody));
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, Log.getStackTraceString(e));
                try {
                    String responseBody = IOUtils.toString(stream, HTTP.UTF_8);
                    authentication.onLoginFailure(responseBody);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, Log.getStackTraceString(e1));
                }
            }
        } else {
            // With no response there is no server text, so the message comes from the app's string
            // resources.
            authentication.onLoginFailure(authentication.getResources().getString(R.string.login_unsuccessful));
        }
    }

    /**
     * Returns false on any Throwable, including connection failures, and true otherwise. The
     * status code is never checked, so a 401 or 500 reply still counts as a successful logout.
     */
    public boolean logout(String jsonSlogin) throws ServerErrorException, UnauthorizedException {
        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + "/api/dll/logout";
        HttpPost post = new HttpPost(url);

        StringEntity params = new StringEntity(jsonSlogin, "UTF-8");
        post.addHeader("Content-Type", "application/json");
        post.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());
        post.setEntity(params);

        try {
            HttpResponse response = client.execute(post);
            if (response != null) {
                Log.d(TAG, "response not null");
                // The body is read and discarded; only the fact that reading did not fail affects
                // the result.
                IOUtils.toString(response.getEntity().getContent(), HTTP.UTF_8);
            }
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    /**
     * A failure in execute propagates as IOException. A 400, 401 or 500 reply throws before
     * anything is stored, so the saved token only changes on other status codes.
     */
    public boolean refreshAccessToken() throws ServerErrorException, UnauthorizedException, IOException {
        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + "/api/refresh";

        HttpGet get = new HttpGet(url);
        get.addHeader("content-type", "application/json;charset=UTF-8");
        get.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());

        HttpResponse response = client.execute(get);
        String responseBody = "";
        if (response != null) {
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            responseBody = IOUtils.toString(stream, HTTP.UTF_8);
            checkResponseCodes(response, responseBody);
            // Stores the raw response text under "accessToken"; nothing is deserialized or checked
            // here.
            ABase.settings.set("accessToken", responseBody);
            return true;
        }
        return false;
    }

    /**
     * Sent without an Authorization header; returns an empty string after a timeout.
     */
    public String getSqlServer() throws IOException {
        return UnauthorizedGet("/api/sqlserver/");
    }

    public String getBackendVersion() throws IOException {
        return UnauthorizedGet("/api/version/");
    }

    /**
     * A single GET with no body and no progress polling, unlike callDll.
     */
    public String callDllGet(String method) throws ServerErrorException, UnauthorizedException, IOException, ServerDemandsAppRestartException {
        return callDllSimple(null, method, "Get");
    }

    /**
     * When the first reply is a Progress message, this polls every 3 seconds until a reply is not
     * a Progress message.
     */
    public String callDll(String jsonSlogin, String method) throws ServerErrorException, UnauthorizedException, IOException, ServerDemandsAppRestartException {

        String resultMsg = callDllSimple(jsonSlogin, method, "Post");
        int retryCount = 0;

        int progressDots = parseProgressErrorIndex(resultMsg);
        if (progressDots == -1) return resultMsg;

        // Exceptions from the polls below, including the Restart, 400, 401 and 500 exceptions,
        // propagate as from the first call. An interrupted sleep becomes an InterruptedIOException.
        try {
            // The retry counter resets whenever the reported progress number changes. For example,
            // with an initial 5 and six polls that all return 5, the count reaches 6 after about
            // 18 seconds and the loop ends. If the third poll returns 6 instead, the count drops
            // to 1 and five more unchanged polls are allowed.
            while (retryCount < 6) {
                Thread.sleep(3000);
                resultMsg = callDllSimple(jsonSlogin, method, "Post");
                int dotsNow = parseProgressErrorIndex(resultMsg);
                if (dotsNow == -1) {
                    return resultMsg;
                }
                if (dotsNow != progressDots)
                {
                    retryCount = 0;
                    progressDots = dotsNow;
                }
                retryCount++;
            }
            // wait period not long enough! something must be done ...
            Log.d(TAG, "Long wait error");
            // The timeout is reported as this plain string rather than an exception, so callers
            // must compare the text to detect it.
            resultMsg = "Long wait error";

        } catch (InterruptedException ex) {
            Log.d(TAG, Log.getStackTraceString(ex));
            throw new InterruptedIOException(ex.getMessage());
        }

        return resultMsg;
    }

    // Returns the progress number the server reports in a "Progress" message, or -1 if there is none.
    private int parseProgressErrorIndex(String resultMsg) {
        // Handles the JSON form, where the number follows the key directly, as in
        // "errorMessage":"Progress12".
        String errorMessageKey1 = "\"errorMessage\":";
        String errorMessageKey2 = "\"Progress";

        int progressErrorIndex = resultMsg.indexOf(errorMessageKey1 + errorMessageKey2);
        if (progressErrorIndex != -1) {
            try {
                // Tries 3, 2 and then 1 characters after the key and returns the first that
                // parses. With Progress12" the 3-character 12" fails and 12 succeeds. A substring
                // that runs past the end throws and is skipped by the inner catch.
                for (int i = 3; i >= 1; i--) {
                    try {
                        return Integer.parseInt(resultMsg.substring(errorMessageKey1.length() + errorMessageKey2.length() + progressErrorIndex, errorMessageKey1.length() + errorMessageKey2.length() + progressErrorIndex + i));
                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception ignored) {

            }
            // Returned when none of the three widths parse, for example "Progress" followed by a
            // letter.
            return -1;
        } else {
            // For a bare message, everything after the first "Progress" up to the end must be an
            // integer, so "Progress7" gives 7. Any other text after it is no Progress message.
            errorMessageKey2 = "Progress";
            progressErrorIndex = resultMsg.indexOf(errorMessageKey2);
            if (progressErrorIndex != -1) {
                progressErrorIndex += errorMessageKey2.length();
                try {
                    return Integer.parseInt(resultMsg.substring(progressErrorIndex));
                } catch (NumberFormatException notProgress) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Sends one request: POST when action equals "Post" and GET for any other value. Both request
     * objects are built but only one is executed. After a socket or connect timeout the response
     * stays null, so the method returns an empty string and skips the Restart and status checks.
     */
    private String callDllSimple(String jsonSlogin, String method, String action) throws ServerErrorException, UnauthorizedException, IOException, ServerDemandsAppRestartException {
        String resultMsg = null;
        CloseableHttpClient client = createHttpClient();
        HttpPost post = new HttpPost(ABase.getServiceAddress() + "/api/dll/" + method);
        HttpGet get = new HttpGet(ABase.getServiceAddress() + "/api/dll/" + method);

        if (action.equals("Post")) {
            // The body is only set for POST, because callDllGet passes a null jsonSlogin.
            StringEntity params = new StringEntity(jsonSlogin, HTTP.UTF_8);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());
            post.setEntity(params);
        } else {
            get.addHeader("Content-Type", "application/json");
            get.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());
        }
        HttpResponse response = null;


        try {
            if (action.equals("Post")) {
                response = client.execute(post);
            } else {
                response = client.execute(get);
            }
        } catch (SocketTimeoutException sto) {
            try {

                // Any exception raised while scheduling the navigation is swallowed, so the
                // timeout still ends in an empty result instead of an exception.
                GActivityHelper.CurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only this branch guards the navigation itself on the UI thread and logs
                        // its failure; the connect-timeout branch below does not.
                        try {
                            GActivityHelper.CurrentActivity.goToLoginScreenCleanly("Povezava s streznikom je izgubljena");
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage() + Log.getStackTraceString(ex));
                        }
                    }
                });
            } catch (Exception e) {

            }

        } catch (ConnectTimeoutException cto) {
            try {
                GActivityHelper.CurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GActivityHelper.CurrentActivity.goToLoginScreenCleanly("Povezava s strežnikom je izgubljena");
                    }
                });
            } catch (Exception e) {

            }

        } catch (Throwable th) {
            // Any other failure, such as a plain IOException, is logged and passed to the caller
            // unchanged.
            Log.d(TAG, th.toString());
            throw th;
        }
        Log.d(TAG, "before response");
        if (response != null) {
            Log.d(TAG, "response not null");
            resultMsg =  IOUtils.toString(response.getEntity().getContent(), HTTP.UTF_8);
        } else {
            resultMsg = "";
        }


        if ((resultMsg.length() > 30))
        {
            System.out.print("some");
        }

        // The Restart check runs before the status check, so a "Restart" body wins even when it
        // comes with a 400, 401 or 500 status.
        if (response != null) {
            if (resultMsg.equals("Restart"))
            {
                throw new ServerDemandsAppRestartException();
            }
            else {
                checkResponseCodes(response, resultMsg);
            }
        }
        return resultMsg;
    }

    /**
     * The response is neither read nor checked, so a failed status passes silently and only
     * execute failures throw. The message is placed verbatim inside single-quoted text and encoded
     * with the "UNICODE" charset name, not UTF-8.
     */
    public void callDllTime(String msg) throws ServerErrorException, UnauthorizedException, IOException, ServerDemandsAppRestartException {
        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + "/api/dll/time";
        HttpPost post = new HttpPost(url);
        post.addHeader("Content-Type", "application/json");
        post.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());
        StringEntity params = new StringEntity("{Content: '" + msg + "'}", "UNICODE");
        post.setEntity(params);

        client.execute(post);

    }

    /**
     * Unlike callDllSimple, timeouts are not caught here and propagate as IOException.
     */
    public byte[] callDllStream(String jsonSlogin, String method) throws ServerErrorException, UnauthorizedException, IOException, ServerDemandsAppRestartException {
        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + "/api/dll/" + method;
        HttpPost post = new HttpPost(url);

        StringEntity params = new StringEntity(jsonSlogin, HTTP.UTF_8);
        post.addHeader("Content-Type", "application/json");
        post.setHeader("Accept", "application/octet-stream");
        post.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());
        post.setEntity(params);

        HttpResponse response = client.execute(post);
        // The body is read once: as text for the Restart check, and as the bytes returned.
        byte[] body = IOUtils.toByteArray(response.getEntity().getContent());
        String bodyText = new String(body, HTTP.UTF_8);
        if (bodyText.equals("Restart"))
        {
            throw new ServerDemandsAppRestartException();
        }
        // Uses a fixed message instead of the response body, unlike checkResponseCodes. All other
        // status codes return the body bytes.
        switch (response.getStatusLine().getStatusCode()) {
            case 400:
            case 500:
                throw new ServerErrorException("Napaka pri pridobivanju dokumenta s strežnika.");
            case 401:
                throw new UnauthorizedException("Napaka pri pridobivanju dokumenta s strežnika.");
            default:
                return body;
        }
    }

    /**
     * Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
     * JSON-quoted "\"true\"" or an empty body gives false.
     */
    public boolean isSessionOpen() throws IOException, ServerErrorException, UnauthorizedException {

        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + "/api/dll/session/isactive";
        HttpGet get = new HttpGet(url);
        get.addHeader("Authorization", ABase.getAccessToken().getTokenType() + " " + ABase.getAccessToken().getAccessToken());

        HttpResponse response = client.execute(get);
        if (response != null) {
            String resultMsg = IOUtils.toString(response.getEntity().getContent(), HTTP.UTF_8);
            checkResponseCodes(response, resultMsg);
            return Boolean.parseBoolean(resultMsg);
        }
        return false; // failure
    }

    /**
     * Used by every call except login, so each of these waits up to 500 seconds per timeout.
     */
    private CloseableHttpClient createHttpClient() {
        return createHttpClient(500);
    }

    /**
     * The same value applies to the connect, connection-request and socket timeouts, converted to
     * milliseconds; for example, 60 gives 60000 ms.
     */
    private CloseableHttpClient createHttpClient(int waitSeconds) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(waitSeconds * 1000)
                .setConnectionRequestTimeout(waitSeconds * 1000)
                .setSocketTimeout(waitSeconds * 1000).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Only 400, 401 and 500 throw. Any other status, such as 403, 404 or 502, passes without
     * error, and the caller treats the body as a normal result.
     */
    private void checkResponseCodes(HttpResponse response, String responseBody) throws ServerErrorException, UnauthorizedException {
        switch (response.getStatusLine().getStatusCode()) {

            case 400:
            case 500:
                throw new ServerErrorException(responseBody);
            case 401:
                throw new UnauthorizedException(responseBody);
        }
    }

    /**
     * The cast relies on GSerialization.deserialize returning an instance of the requested class.
     */
    private AccessToken deserializeAccessToken(String responseBody) {
        Log.d(TAG, "access token received");
        return (AccessToken) GSerialization.deserialize(AccessToken.class, responseBody);
    }

    /**
     * Casts the current token to AccessTokenGlobal, so it throws ClassCastException when another
     * token type is stored, and serializes a refresh request carrying that token's refresh token.
     */
    private String createAccessTokenGlobalRefreshRequest() {
        AccessTokenGlobal accessTokenGlobal = (AccessTokenGlobal) ABase.getAccessToken();
        AccessTokenGlobalRefreshRequest refreshRequest = new AccessTokenGlobalRefreshRequest(accessTokenGlobal.getRefreshToken());
        return GSerialization.serialize(refreshRequest);
    }

    /**
     * Sends no Authorization header and never checks the status code. Socket and connect timeouts
     * yield an empty string after scheduling the login screen, while other IO failures propagate.
     */
    private String UnauthorizedGet(String path) throws IOException {
        CloseableHttpClient client = createHttpClient();

        String url = ABase.getServiceAddress() + path;
        HttpGet get = new HttpGet(url);

        get.addHeader("Content-Type", "application/json");

        HttpResponse response = null;
        try {
            response = client.execute(get);
        } catch (SocketTimeoutException sto) {
            try {
                GActivityHelper.CurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GActivityHelper.CurrentActivity.goToLoginScreenCleanly("Povezava s strežnikom je izgubljena");
                    }
                });
            } catch (Exception e) {
            }
        } catch (ConnectTimeoutException cto) {
            try {
                GActivityHelper.CurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GActivityHelper.CurrentActivity.goToLoginScreenCleanly("Povezava s strežnikom je izgubljena");
                    }
                });
            } catch (Exception e) {
            }

        }
        Log.d(TAG, "before response");
        String resultMsg = "";
        if (response != null) {
            Log.d(TAG, "response not null");
            resultMsg =  IOUtils.toString(response.getEntity().getContent(), HTTP.UTF_8);
        }
        return resultMsg;
    }

}
