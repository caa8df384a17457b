package com.cysario.baconreader.reddit;

import java.util.List;

/**
 * Answer of api/submit with api_type=json: errors, a captcha id when one is wanted, and the new
 * post's id and fullname.
 */
public class SubmitResponse extends FailsafeResponse {
	public SubmitResponseJson json;

	public static class SubmitResponseJson {
		public List<List<String>> errors;
		public String captcha;
		public SubmitResponseData data;
	}

	public static class SubmitResponseData {
		public String id, name;
	}

	@Override
	public List<List<String>> getErrors() {
		return json != null ? json.errors : null;
	}
}
