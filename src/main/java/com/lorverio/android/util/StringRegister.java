package com.lorverio.android.util;

/**
 * Holds a lowercased string for case-insensitive matching, optionally by Soundex code.
 */
class StringRegister {
	protected String string;

	protected boolean useSoundex = false;
	protected int count;
	protected int max;

	public StringRegister(String string, int max) {
		// Throws if string is null.
		this.string = string.toLowerCase();

		this.max = max;
	}

	@Override
	public boolean equals(Object newString) {
		// Both sides are lowercased, so "Foo" equals "foo"; a null argument is compared as "null".
		String string2 = String.valueOf(newString).toLowerCase();
		return string2.equals(string) || useSoundex && Strings.getSoundexCode(string2).equals(Strings.getSoundexCode(string));
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public String toString() {
		return string.toString();
	}

}
