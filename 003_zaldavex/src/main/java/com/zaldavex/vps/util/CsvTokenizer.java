/*
 * Splits delimited text into fields one at a time, keeping a cursor in position that each call
 * advances. nextField scans to the next separator or line break, and treats single- or
 * double-quoted stretches as opaque so that separators inside them don't split the field. It then
 * trims and unquotes the result. skipLine moves the cursor past the current line break so the next
 * row can be read.
 */
package com.zaldavex.vps.util;

public class CsvTokenizer {
    private String text;
    private int length;
    private int position;
    private char separator;


    public CsvTokenizer(String text) {
        this(text, ',');
    }
    

    public CsvTokenizer(String text, char separator) {
        this.text = text;
        this.separator = separator;
        this.length = text.length();
    }


    /**
     * Returns null only once the cursor is at the end of the text. At a line break with nothing
     * before it, it returns an empty string and leaves the cursor on the break, so callers must
     * call skipLine to reach the next row. Example: for the input "a,""b""",x the first call
     * returns a,"b" and the second returns x.
     */
    public String nextField() {
        int start = position;
        String s = null;

        while (position < length) {
            char c = text.charAt(position);

            // A quote anywhere in the field, not only at its start, switches to quoted scanning.
            if (c == '"' || c == '\'') {
                // skip until same quote
                ++position;
                skipQuoted(c);
            } else if (c == '\r' || c == '\n') {
                s = text.substring(start, position);
                break;
            } else if (c == separator) {
                // field end
                s = text.substring(start, position);
                ++position;
                break;
            } else {
                // normal char
                ++position;
            }
        }
        if (s == null && start < position) {
            s = text.substring(start, position);
        }

        if (s != null) {
            s = s.trim();

            // A field is unwrapped only when its trimmed text starts and ends with the same quote;
            // doubled quotes inside are then collapsed to one.
            if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length() -1).replaceAll("\"\"", "\"");
            } else if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
                s = s.substring(1, s.length() -1).replaceAll("''", "'");
            }
        }

        return s;
    }


    /**
     * Consumes everything up to and including the next newline, so a CR just before it is consumed
     * too; at the end of the text it does nothing.
     */
    public void skipLine() {
        while (position < length && (text.charAt(position++) != '\n')) {
        }
    }


    /**
     * Called with the cursor just after an opening quote. A doubled quote counts as an escaped
     * quote and is passed over. Without a closing quote the scan runs to the end of the text,
     * newlines included.
     */
    private void skipQuoted(char quote) {
        while (position < length) {
            char c = text.charAt(position++);

            if (c == quote) {
                // check if we have a double quote
                if (position < length && text.charAt(position) == quote) {
                    // we have, skip it
                    ++position;
                } else {
                    // skip only a single quote, we are done
                    break;
                }
            }
        }
    }
}
