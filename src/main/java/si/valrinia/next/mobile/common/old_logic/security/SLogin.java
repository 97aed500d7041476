package si.valrinia.next.mobile.common.old_logic.security;

/**
 * The body of a local login (POST /api/login).
 */
public class SLogin {

    private final String username;
    private final String password;

    public SLogin(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
