package si.valrinia.next.mobile.common.old_logic.security;

/**
 * The body of a global login: the company's tax number and password come with the user's.
 */
public class SLoginGlobal extends SLogin {

    private final String companyTaxNumber;
    private final String companyPassword;

    public SLoginGlobal(String companyTaxNumber, String companyPassword, String username, String password) {
        super(username, password);
        this.companyTaxNumber = companyTaxNumber;
        this.companyPassword = companyPassword;
    }
}
