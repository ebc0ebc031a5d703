package com.lorverio.android.util;

/**
 * Holds a lowercased string compared case-insensitively, and optionally by Soundex code.
 */
class StringRegister {
	protected String string;

	protected boolean useSoundex = false;
	protected int count;
	protected int max;

	public StringRegister(String string, int max) {
		this.string = string.toLowerCase();

		this.max = max;
	}

	@Override
	public boolean equals(Object newString) {
		// String.valueOf turns a null argument into "null", so equals never throws on null.
		String other = String.valueOf(newString).toLowerCase();
		return other.equals(string) || useSoundex && Strings.getSoundexCode(other).equals(Strings.getSoundexCode(string));
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public String toString() {
		return string;
	}

}
