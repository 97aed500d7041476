package si.valrinia.next.mobile.android.api.communication.Responses;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend's answer with an invoice to print.
 */
public class DllPOSInvoiceResponse {

    private DllInvoice invoice;

    public DllInvoice getInvoice() {
        return invoice;
    }

    /**
     * The lines of an invoice as they are printed, and the text of its QR code.
     */
    public static class DllInvoice {

        private ArrayList<InvoiceLine> invoiceLines = new ArrayList<>();
        private String qrCode;

        public ArrayList<InvoiceLine> getInvoiceLines() {
            return invoiceLines;
        }

        public void setInvoiceLines(ArrayList<InvoiceLine> invoiceLines) {
            this.invoiceLines = invoiceLines;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public static class InvoiceLine {

            public enum InvoiceLineFont {
                NORMAL, LARGE
            }

            /**
             * Epson code page numbers (ESC t n) of the charsets, by their Java names.
             */
            private static final Map<String, Integer> CODE_PAGES = new HashMap<>();

            static {
                CODE_PAGES.put("IBM437", 0);
                CODE_PAGES.put("IBM850", 2);
                CODE_PAGES.put("IBM860", 3);
                CODE_PAGES.put("IBM863", 4);
                CODE_PAGES.put("windows-1252", 16);
                CODE_PAGES.put("IBM852", 18);
                CODE_PAGES.put("IBM00858", 19);
                CODE_PAGES.put("windows-1250", 45);
                CODE_PAGES.put("windows-1253", 47);
            }

            private String text;
            private InvoiceLineFont font;
            // Kept by name so that the line stays plain data; null means the printer's default page.
            private String charset;

            public InvoiceLine(String text, InvoiceLineFont font) {
                this.text = text;
                this.font = font;
            }

            public InvoiceLine(String text, InvoiceLineFont font, Charset charset) {
                this(text, font);
                this.charset = charset == null ? null : charset.name();
            }

            public boolean isNotEmpty() {
                return text != null && !text.isEmpty();
            }

            public InvoiceLineFont getFont() {
                return font;
            }

            public Charset getCharset() {
                return charset == null ? null : Charset.forName(charset);
            }

            /**
             * ESC t n for the line's charset. A charset with no known code page gives no command, and
             * the printer keeps its page.
             */
            public byte[] getGetCharsetCommand() {
                Integer page = charset == null ? null : CODE_PAGES.get(charset);
                return page == null ? new byte[0] : new byte[]{0x1B, 0x74, page.byteValue()};
            }

            public String getText() {
                return text;
            }
        }
    }
}
