/*
 * Wraps an okhttp MultipartBody built through the nested Builder. Content type, length and bytes
 * written all come from that one wrapped body. Each Builder call is forwarded unchanged to
 * okhttp's MultipartBody.Builder.
 */
package imm.cms.web;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Multipart form body for the upload workers. okhttp's MultipartBody is final, so this body
 * delegates to one built from the same parts.
 */
public final class UploadMultipartBody extends RequestBody {

	/**
	 * okhttp's multipart/form-data type, offered here so callers can pass it to setType without
	 * importing MultipartBody.
	 */
	public static final MediaType FORM = MultipartBody.FORM;

	private final MultipartBody mBody;

	private UploadMultipartBody(MultipartBody body) {
		mBody = body;
	}

	@Override
	public MediaType contentType() {
		return mBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		// The declared length and the bytes writeTo emits come from the same wrapped parts, so
		// they stay consistent.
		return mBody.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		mBody.writeTo(sink);
	}

	public static final class Builder {
		private final MultipartBody.Builder mBuilder = new MultipartBody.Builder();

		public Builder setType(MediaType type) {
			mBuilder.setType(type);
			return this;
		}

		public Builder addFormDataPart(String name, String value) {
			mBuilder.addFormDataPart(name, value);
			return this;
		}

		public Builder addFormDataPart(String name, String filename, RequestBody body) {
			mBuilder.addFormDataPart(name, filename, body);
			return this;
		}

		/**
		 * Each call builds a fresh MultipartBody from the parts added so far. okhttp throws
		 * IllegalStateException when no part was added.
		 */
		public UploadMultipartBody build() {
			return new UploadMultipartBody(mBuilder.build());
		}
	}
}
