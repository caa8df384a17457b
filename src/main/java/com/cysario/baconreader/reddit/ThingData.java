package com.cysario.baconreader.reddit;

/**
 * Base of every thing's data: its id ("abc") and fullname ("t3_abc"). Two data objects are equal
 * when they are of the same class and have the same id.
 */
public class ThingData implements Validated {
	public String id, name;

	/**
	 * A thing without a fullname cannot be addressed by any call, so it is rejected.
	 */
	@Override
	public boolean isValid() {
		return name != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ThingData other = (ThingData) o;
		return id != null ? id.equals(other.id) : other.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
