/*
 * An immutable value that normalises each part once in the constructor, so toString can rely on
 * non-null, trimmed strings.
 */
package com.cyvotor.igo.javaclient.address;

/**
 * An address given in parts, as other apps hand it over. Missing parts are empty strings.
 */
public class StructuredAddress {

	public final String country;
	public final String state;
	public final String city;
	public final String street;
	public final String zip;

	public StructuredAddress(String country, String state, String city, String street, String zip) {
		this.country = country == null ? "" : country.trim();
		this.state = state == null ? "" : state.trim();
		this.city = city == null ? "" : city.trim();
		this.street = street == null ? "" : street.trim();
		this.zip = zip == null ? "" : zip.trim();
	}

	/**
	 * The address as one line for the geocoder: "street, zip city, state, country", empty parts left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, street);
		// Zip and city share one part: with street "S", zip "Z" and city "C" the result is "S, Z
		// C", and an empty zip leaves just "C".
		append(sb, (zip + " " + city).trim());
		append(sb, state);
		append(sb, country);
		return sb.toString();
	}

	private static void append(StringBuilder sb, String part) {
		if (part.length() == 0)
			return;
		// The separator goes only between non-empty parts, so no leading or doubled commas appear.
		if (sb.length() > 0)
			sb.append(", ");
		sb.append(part);
	}
}
