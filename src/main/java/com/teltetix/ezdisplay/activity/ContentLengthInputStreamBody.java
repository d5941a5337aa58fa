/*
 * Multipart body part that reads from a stream but reports a length given by the caller.
 */
package com.teltetix.ezdisplay.activity;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ContentLengthInputStreamBody extends InputStreamBody {
	/**
	 * Not checked against the stream, so it must match the number of bytes the stream yields.
	 */
	private int contentLength;
	public ContentLengthInputStreamBody(InputStream is, int contentLength,
			String filename) {
		super(is, filename);
		this.contentLength = contentLength;
	}
	@Override
	public long getContentLength() {
		return contentLength;
	}

}
