/*
 * Plain JSON holder for one flair option: its id, its text and whether that text may be edited.
 */
package com.cysario.baconreader.reddit;

import org.codehaus.jackson.annotate.JsonProperty;

public class LinkFlair {
    @JsonProperty("id") public String id;
    @JsonProperty("text") public String text;
    @JsonProperty("text_editable") public Boolean editable;
}
