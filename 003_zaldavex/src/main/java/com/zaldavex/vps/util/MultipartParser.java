/*
 * Parses a multipart/form-data request body into a map from form field name to value. parse wraps
 * the stream and content type in a StreamDataSource and lets MimeMultipart split it. Each body
 * part then goes to parsePart, which takes the field name from the part's Content-Disposition
 * header via getFieldName. Parts with a file name are stored as UploadFile objects over the
 * decoded stream, and other parts are read fully and stored as Strings. A later part with the same
 * name replaces an earlier one.
 */
package com.zaldavex.vps.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Utility to parse multipart http post.
 */

public class MultipartParser {

	public HashMap parse(InputStream in, String contentType) throws Exception {

		// The check ignores case and matches only the prefix, so a boundary parameter after it is
		// accepted.
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			throw new IOException("Not the Multipart request!");
		}

		HashMap parsedForm = new HashMap();

		StreamDataSource ds = new StreamDataSource(in, contentType);
		MimeMultipart mp = new MimeMultipart(ds);
		for (int i=0; i< mp.getCount(); i++) {
			MimeBodyPart part = (MimeBodyPart) mp.getBodyPart(i);
			parsePart(part, parsedForm);
		}

		return parsedForm;

	}

	private void parsePart(MimeBodyPart part, HashMap parsedForm) throws IOException, MessagingException {

		// Nested multipart parts are rejected rather than parsed recursively.
		if (part.isMimeType("multipart/*"))  throw new IOException("Not the Multipart request!");

		int partSize = part.getSize();
		// getSize returns -1 when the size is unknown, so only a known empty part is skipped; -1
		// falls through to the buffered loop below.
		if (partSize == 0) return;

		String name = getFieldName(part);

		String encoding = part.getEncoding();
		String partFileName = part.getFileName();
		InputStream in = part.getInputStream();
		if (encoding != null) {
			in = MimeUtility.decode(in, encoding);
		}

		// File parts are stored with their stream still open and unread.
		if (partFileName != null) {
			UploadFile upload = new UploadFile(partFileName, in);
			parsedForm.put(name, upload);
			return;
		}
			byte [] data = null;
			if (partSize > 0) {
				data = new byte[partSize];
				long bytesRead = in.read(data);
				in.close();
				if (bytesRead != partSize) throw new IOException("Error in reading stream!");
			}
			else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte [] buf = new byte[1024];
				int size;
				while ((size = in.read( buf)) > 0) {
					baos.write(buf, 0, size);
				}
				baos.close();
				in.close();
				data = baos.toByteArray();
			}

			// Bytes become text using the platform default charset.
			parsedForm.put(name, new String(data));

	}

	private String getFieldName(MimeBodyPart part) throws MessagingException, ParseException {
		String cdHeader = part.getHeader("Content-Disposition", null);
		// For `form-data; name="title"` the value starts six characters after " name=" and ends at
		// the next ';' or at the header's end. After trimming and stripping quotes this gives
		// title. The leading space stops "filename=" from matching.
		int nameBegin = cdHeader.indexOf(" name=");
		if (nameBegin == -1) return null;
		String name = null;
		int nameEnd = cdHeader.indexOf(";", nameBegin+6);
		if (nameEnd == -1) {
			name = cdHeader.substring(nameBegin+6);
		}
		else {
			name = cdHeader.substring(nameBegin+6, nameEnd);
		}
		name = name.trim();
		if (name.charAt(0) == '"') {
			name = name.substring(1, name.length()-1);
		}
		return name;
	}


}
