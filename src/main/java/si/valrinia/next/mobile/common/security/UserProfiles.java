package si.valrinia.next.mobile.common.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user names used on this device with their saved passwords.
 */
public class UserProfiles {

    private HashMap<String, String> passwords = new HashMap<>();

    public List<String> getUsernames() {
        return new ArrayList<>(passwords.keySet());
    }

    public String getPasswordForUsername(String username) {
        return passwords.get(username);
    }
}
