/*
 * Config holder for the "native" section of the root JSON; the base class does the reading.
 */
package p.haeg.ads;

import org.json.JSONObject;

public class NativeConfig extends JsonConfigHolder {

	public NativeConfig(JSONObject rootJson) {
		super("native", rootJson);
	}

}
