/*
 * Holds one row of a translation table as four strings: a case-sensitivity value, an order, the
 * text to translate and its replacement. isEmpty and equals call methods on these strings
 * directly, so none of the fields may be null when they are used.
 */
package PelviVan;

public class TableEntry {

    private String caseSensitive;
    private String order;
    private String translate;
    private String to;

    TableEntry(String caseSensitive, String order, String translate, String to) {
        super();
        this.caseSensitive = caseSensitive;
        this.order = order;
        this.translate = translate;
        this.to = to;
    }

    public String getCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(String caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * True only when all four fields are the empty string; a single space in any of them makes the
     * row non-empty.
     */
    public boolean isEmpty() {
        if (caseSensitive.equals("") && order.equals("") && translate.equals("") && to.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes a TableEntry, so it overloads rather than overrides Object.equals. Fields match
     * ignoring case, so "Hello" equals "hELLO".
     */
    public boolean equals(TableEntry tableEntry) {
        if (!this.caseSensitive.equalsIgnoreCase(tableEntry.getCaseSensitive()))
            return false;
        if (!this.order.equalsIgnoreCase(tableEntry.getOrder()))
            return false;
        if (!this.translate.equalsIgnoreCase(tableEntry.getTranslate()))
            return false;
        if (!this.to.equalsIgnoreCase(tableEntry.getTo()))
            return false;
        return true;
    }
}
