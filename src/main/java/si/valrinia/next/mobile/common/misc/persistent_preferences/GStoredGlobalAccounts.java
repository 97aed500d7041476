/*
 * Keeps the accounts as one JSON string under "globalAccounts" in GApplicationMode's preferences.
 * Each operation reads and parses the whole list, changes it in memory and writes it all back.
 * Accounts are therefore matched by tax number and user name, not by object.
 */
package si.valrinia.next.mobile.common.misc.persistent_preferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.next.mobile.android.security.account_list.SAccountCredentialsGlobal;

/**
 * The global accounts that logged in on this device, kept as a JSON list. An account is known by
 * its tax number and user name.
 */
public class GStoredGlobalAccounts {

    public static List<SAccountCredentialsGlobal> Get() {
        return fromString(GApplicationMode.preferences().getString("globalAccounts", ""));
    }

    /**
     * Appends without looking for an equal account; Contains is the check for that.
     */
    public static void Add(SAccountCredentialsGlobal account) {
        List<SAccountCredentialsGlobal> accounts = Get();
        accounts.add(account);
        store(accounts);
    }

    public static boolean Contains(String companyTax, String username) {
        return indexOf(Get(), companyTax, username) != -1;
    }

    /**
     * A null name keeps the stored one.
     */
    public static void Replace(String companyTax, String companyPass, String username, String password, String name) {
        // The account must already be stored: for an unknown one indexOf gives -1, and get or set
        // throws IndexOutOfBoundsException.
        List<SAccountCredentialsGlobal> accounts = Get();
        int index = indexOf(accounts, companyTax, username);
        String newName = name != null ? name : accounts.get(index).getCompany_name();
        // The whole record is rebuilt, so both passwords come from the arguments.
        accounts.set(index, new SAccountCredentialsGlobal(companyTax, newName, companyPass, username, password));
        store(accounts);
    }

    public static List<SAccountCredentialsGlobal> fromString(String accounts) {
        List<SAccountCredentialsGlobal> list = new Gson().fromJson(accounts, new TypeToken<ArrayList<SAccountCredentialsGlobal>>() {}.getType());
        // Gson gives null for an empty string, as when no accounts are stored yet; an empty
        // ArrayList then lets Add append.
        return list != null ? list : new ArrayList<SAccountCredentialsGlobal>();
    }

    public static String toString(List<SAccountCredentialsGlobal> accounts) {
        return new Gson().toJson(accounts);
    }

    private static void store(List<SAccountCredentialsGlobal> accounts) {
        GApplicationMode.preferences().edit().putString("globalAccounts", toString(accounts)).commit();
    }

    private static int indexOf(List<SAccountCredentialsGlobal> accounts, String companyTax, String username) {
        for (int i = 0; i < accounts.size(); i++) {
            // Both must match exactly, case included.
            if (accounts.get(i).getCompany_tax().equals(companyTax) && accounts.get(i).getValrinia_username().equals(username)) {
                return i;
            }
        }
        return -1;
    }
}
