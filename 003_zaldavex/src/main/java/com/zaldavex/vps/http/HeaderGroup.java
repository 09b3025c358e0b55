/*
 * Keeps response headers in the order they were added and answers lookups by name, ignoring case.
 * Duplicates are kept, so one name can match several headers. Every lookup scans the whole list.
 * getHeaders gathers all matches, and getCondensedHeader joins their values with a comma and a
 * space into one new header.
 */
package com.zaldavex.vps.http;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HeaderGroup {

    /**
     * Raw list of ResponseHeader objects in insertion order; each read casts its elements back to
     * ResponseHeader.
     */
    private List headers = new ArrayList();

    public HeaderGroup() {
    }

    public void clear() {
        headers.clear();
    }

    public void addHeader(ResponseHeader header) {
        headers.add(header);
    }

    public void removeHeader(ResponseHeader header) {
        // Per List.remove, only the first element equal to header is removed.
        headers.remove(header);
    }

    /**
     * Replaces the whole content; a null array throws only after the list has already been
     * cleared.
     */
    public void setHeaders(ResponseHeader[] headers) {
        clear();
        for (int i = 0; i < headers.length; i++) {
            addHeader(headers[i]);
        }
    }

    public ResponseHeader getCondensedHeader(String key) {
        ResponseHeader[] currentHeaders = getHeaders(key);
        int length = currentHeaders.length;
        if (length == 0) {
            return null;
        }
        // A single match is copied with its stored name's case, while several matches take the
        // lowercased key as the name; for example, values "a" and "b" under "Accept" yield
        // "accept" with value "a, b".
        if (length == 1) {
            return new ResponseHeader(currentHeaders[0].getName(), currentHeaders[0].getValue());
        }
        StringBuffer value = new StringBuffer(currentHeaders[0].getValue());
        for (int i = 1; i < currentHeaders.length; i++) {
            value.append(", ");
            value.append(currentHeaders[i].getValue());
        }
        return new ResponseHeader(key.toLowerCase(), value.toString());
    }

    public ResponseHeader[] getHeaders(String key) {
        ArrayList list = new ArrayList();
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            ResponseHeader header = (ResponseHeader) it.next();
            if (header.getName().equalsIgnoreCase(key)) {
                list.add(header);
            }
        }
        // Returns an empty array, not null, when nothing matches, which is the case
        // getCondensedHeader checks for.
        return (ResponseHeader[]) list.toArray(new ResponseHeader[list.size()]);
    }

    public ResponseHeader getFirstHeader(String key) {
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            ResponseHeader header = (ResponseHeader) it.next();
            if (header.getName().equalsIgnoreCase(key)) {
                return header;
            }
        }
        return null;
    }

    public ResponseHeader getLastHeader(String key) {
        // Scans from the end so that the most recently added match is returned.
        for (int i = headers.size() - 1; i >= 0; i--) {
            ResponseHeader header = (ResponseHeader) headers.get(i);
            if (header.getName().equalsIgnoreCase(key)) {
                return header;
            }
        }
        return null;
    }

    public ResponseHeader[] getAllHeaders() {
        return (ResponseHeader[]) headers.toArray(new ResponseHeader[headers.size()]);
    }

    public boolean containsHeader(String name) {
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            ResponseHeader header = (ResponseHeader) it.next();
            if (header.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
