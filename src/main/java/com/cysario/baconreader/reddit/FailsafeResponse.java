/*
 * Turns the list-of-lists error array that each subclass exposes through getErrors into one Error
 * with reason, explanation and field. Only the first entry is read, and only when it holds exactly
 * three strings; otherwise getError returns null.
 */
package com.cysario.baconreader.reddit;

import java.util.List;

public abstract class FailsafeResponse {

	public Error getError() {
		List<List<String>> errors = this.getErrors();
		if (errors == null || errors.size() == 0 || errors.get(0).size() != 3) { return null; }
		
		Error error = new Error();
		error.reason = errors.get(0).get(0);
		error.explanation = errors.get(0).get(1);
		error.field = errors.get(0).get(2);
		return error;
	}

	public abstract List<List<String>> getErrors();
	
	public static class Error {
		public String reason;
		public String explanation;
		public String field;

		public String getMessage() {
			// Only the field name "text" is shown: field "text" with explanation "too long" gives
			// "reddit: text - too long", while any other field gives "reddit: too long".
			String[] fields = { "text" };
			String message = explanation;
			for (int index = 0; index < fields.length; index++) {
				if (!fields[index].equals(field)) { continue; }
				message = field + " - " + explanation;
				break;
			}

			return "reddit: " + message;
		}

		public boolean isUserRequired() {
			return "USER_REQUIRED".equals(reason);
		}

		public boolean isBadCaptcha() {
			return "BAD_CAPTCHA".equals(reason);
		}
	}
}
