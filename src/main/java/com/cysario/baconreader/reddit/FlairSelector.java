/*
 * Holds the currently chosen flair and the list of available choices, and converts the whole
 * selector or a list of choices to and from JSON through JacksonMapper, printing the stack trace
 * and returning null on an IOException. Reading the current choice or one by index goes through
 * getSingle, which may set the editable flag on the returned object itself, taking it from the
 * listed choice with the same id. Choice equality and hashing depend on id alone.
 */
package com.cysario.baconreader.reddit;

import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class FlairSelector {
	private Choice current;
	private ArrayList<Choice> choices = new ArrayList<Choice>();

	/* fills in the editable flag of the current choice from the matching available choice */
	public synchronized Choice getCurrent() { return getSingle(current); }
	public void setCurrent(Choice choice) { this.current = choice; }

	public ArrayList<Choice> getChoices() { return choices; }
	public void setChoices(ArrayList<Choice> choices) { this.choices = choices; }

	public Choice get(int index) { return getSingle(choices.get(index)); }

	private Choice getSingle(Choice value) {
		// Null values, values without an id, and values that already carry an editable flag are
		// returned untouched; otherwise the first listed choice with the same id supplies the
		// flag, and with no match it stays null.
		if (value == null || !value.notEmpty() || value.editable != null) { return value; }

		for (Choice item : choices) { if (item.id.equals(value.id)) { value.editable = item.editable; break; } }
		
		return value;
	}

	public String toJson() {
		try { return JacksonMapper.writeJson(this); }
		catch (IOException ex) { ex.printStackTrace(); return null; }
	}

	public static FlairSelector fromJson(String json) {
		try { return JacksonMapper.parseJson(json, new TypeReference<FlairSelector>() {}); }
		catch (IOException ex) { ex.printStackTrace(); return null; }
	}
	
	public static class Choice {
		public @JsonProperty("flair_css_class") String css;
		public @JsonProperty("flair_template_id") String id;

		/* html decoded by setText */
		public @JsonProperty("flair_text") String text;

		public @JsonProperty("flair_position") String position;
		public @JsonProperty("flair_text_editable") Boolean editable;

		public Choice() { }
		public Choice(String text) { this.text = text; }
		public Choice(String id, String text, boolean editable) { this.id = id; this.text = text; this.editable = editable; }

		public void setText(String value) {
			// A null or empty value falls back to the decoded css class, so text "" with css "red"
			// sets text to "red".
			if (value != null && value.length() > 0) { text = Utils.htmlDecode(value); }
			else { text = Utils.htmlDecode(css); } 
		}

		@Override
		public int hashCode() {
			// Only id feeds the hash, which matches equals: two choices with the same id but
			// different text are equal and hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) { return true; }
			if (obj == null) { return false; }
			if (getClass() != obj.getClass()) { return false; }
			Choice other = (Choice) obj;
			if (id == null) {
				if (other.id != null) { return false; }
			}
			else if (!id.equals(other.id)) { return false; }
			return true;
		}
		@Override
		public String toString() {
			return "Choice{" +
					"css='" + css + '\'' +
					", id='" + id + '\'' +
					", text='" + text + '\'' +
					", position='" + position + '\'' +
					", editable=" + editable +
					'}';
		}

		public boolean notEmpty() {
			// Checks the template id, not the text; textNoEmpty is the check for the text.
			return id != null && id.length() > 0;
		}
		public boolean textNoEmpty() { return text != null && text.length() > 0; }

		/**
		 * Static helpers for converting a plain list of choices, with the same null-on-IOException
		 * handling as the selector.
		 */
		public static String toJson(Object object) {
			try { return JacksonMapper.writeJson(object); }
			catch (IOException ex) { ex.printStackTrace(); return null; }
		}

		public static List<Choice> fromJson(String json) {
			try { return JacksonMapper.parseJson(json, new TypeReference<List<Choice>>() {}); }
			catch ( IOException ex ) { ex.printStackTrace(); return null; }
		}
	}
}
