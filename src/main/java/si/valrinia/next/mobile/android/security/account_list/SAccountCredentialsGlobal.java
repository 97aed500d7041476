/*
 * An immutable record of one stored global account, which GStoredGlobalAccounts writes and reads
 * with Gson; a change means building a new instance.
 */
package si.valrinia.next.mobile.android.security.account_list;

/**
 * A stored global account: the company (tax number, name, password) and its user.
 */
public class SAccountCredentialsGlobal {

    /**
     * Gson uses these field names as the JSON keys of the stored list, so renaming one makes
     * already stored accounts read that value as null.
     */
    private final String company_tax;
    private final String company_name;
    private final String company_pass;
    private final String valrinia_username;
    private final String valrinia_password;

    public SAccountCredentialsGlobal(String company_tax, String company_name, String company_pass,
                                     String valrinia_username, String valrinia_password) {
        this.company_tax = company_tax;
        this.company_name = company_name;
        this.company_pass = company_pass;
        this.valrinia_username = valrinia_username;
        this.valrinia_password = valrinia_password;
    }

    public String getCompany_tax() {
        return company_tax;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_pass() {
        return company_pass;
    }

    public String getValrinia_username() {
        return valrinia_username;
    }
}
