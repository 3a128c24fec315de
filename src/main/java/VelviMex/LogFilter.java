/*
 * Marks a log record as matched when every non-empty filter equals the record's category, source,
 * target or certificate subject. It also collects written lines in a buffer that reset clears. The
 * caller passes a one-element array: an entry already true is left unchanged, and a false one is
 * set only on a full match.
 */
package VelviMex;

public class LogFilter implements LogRecordFilter {

    private StringBuffer log;
    private byte[] data;
    private String sourceFilter;
    private String targetFilter;
    private String categoryFilter;
    private String contentFilter;
    private String source;
    private String target;
    private String category;

    /**
     * A filter on the category alone; the other filters are left empty.
     */
    public LogFilter(String category) {
        // Only the category filter is set here; an empty category leaves every filter empty, so no
        // record ever matches.
        this.sourceFilter = "";
        this.targetFilter = "";
        this.categoryFilter = category;
        this.contentFilter = "";
        reset();
    }

    public void reset() {
        log = new StringBuffer();
    }

    @Override
    public void accept(byte[] data, String category, String source, String target, boolean[] matched) {
    	// The record's fields are stored before any check, even when the record is then skipped.
    	this.data = data;
        this.category = category;
        this.source = source;
        this.target = target;
        if (matched[0]) {
            return;
        }
        // With all four filters empty the filter matches nothing.
        if (this.sourceFilter.length() == 0 && this.targetFilter.length() == 0 && this.categoryFilter.length() == 0 && this.contentFilter.length() == 0) {
            return;
        }
        if (this.categoryFilter.length() != 0) {
            if (!this.categoryFilter.equals(category)) {
                return;
            }
        }
        if (this.sourceFilter.length() != 0) {
            if (!this.sourceFilter.equals(source)) {
                return;
            }
        }
        if (this.targetFilter.length() != 0) {
            if (!this.targetFilter.equals(target)) {
                return;
            }
        }
        // The content filter reads the record bytes as a certificate; if parsing throws
        // InvalidArgumentException, the subject test is skipped and the record can still match.
        if (this.contentFilter.length() != 0) {
            try {
                CertificateData content = new CertificateData(data);
                if (!this.contentFilter.equals(content.getSubject())) {
                    return;
                }
            } catch (InvalidArgumentException e) {
            }
        }
        matched[0] = true;
    }

    @Override
    public void writeLine(String line) {
        // Each line ends with CRLF.
        log.append(line + "\r\n");
    }

}
