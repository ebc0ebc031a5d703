package com.lorverio.android.util;

/**
 * Utility class which encodes and decodes Base32 strings.
 */
public class Base32 {

	/**
	 * The position of each character is its 5-bit digit value, 0 to 31.
	 */
	private static final String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * Indexed by character minus '0'; 0xFF marks characters that decode skips.
	 */
	private static final int[] base32Lookup = { 0xFF, 0xFF, 0x1A, 0x1B, 0x1C,
			0x1D, 0x1E, 0x1F, // '0', '1', '2', '3', '4', '5', '6', '7'
			0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, // '8', '9', ':',
																// ';', '<',
																// '=', '>',
																// '?'
			0xFF, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, // '@', 'A', 'B',
																// 'C', 'D',
																// 'E', 'F', 'G'
			0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, // 'H', 'I', 'J',
																// 'K', 'L',
																// 'M', 'N', 'O'
			0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, // 'P', 'Q', 'R',
																// 'S', 'T',
																// 'U', 'V', 'W'
			0x17, 0x18, 0x19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, // 'X', 'Y', 'Z',
																// '[', '\',
																// ']', '^', '_'
			0xFF, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, // '`', 'a', 'b',
																// 'c', 'd',
																// 'e', 'f', 'g'
			0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, // 'h', 'i', 'j',
																// 'k', 'l',
																// 'm', 'n', 'o'
			0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, // 'p', 'q', 'r',
																// 's', 't',
																// 'u', 'v', 'w'
			0x17, 0x18, 0x19, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF // 'x', 'y', 'z',
																// '{', '|',
																// '}', '~', DEL
	};

	/**
	 * Encode array of bytes into base32 string.
	 * @param bytes array to encode
	 * @return encoded base32 string
	 */
	public static String encode(byte[] bytes) {
		// The capacity is only a hint. Output is ceil(8n/5) characters with no padding, e.g. 2
		// bytes give 4 characters and 5 bytes give 8. Empty input gives "".
		StringBuffer base32 = new StringBuffer(
				((bytes.length + 7) * 8) / 5);
		int i = 0, index = 0;
		while (i < bytes.length) {
			int digit;
			// Treat the byte as unsigned, 0 to 255.
			int currByte = (bytes[i] >= 0) ? bytes[i] : (bytes[i] + 256);
			/* Is the current digit going to span a byte boundary? */
			if (index > 3) {
				int nextByte;
				if ((i + 1) < bytes.length) {
					nextByte = (bytes[i + 1] >= 0) ? bytes[i + 1]
							: (bytes[i + 1] + 256);
				} else {
					// Past the last byte, the missing low bits are filled with zeros.
					nextByte = 0;
				}
				digit = currByte & (0xFF >> index);
				// index is the bit offset, 0 to 7, where the next digit starts in the current
				// byte.
				index = (index + 5) % 8;
				digit <<= index;
				digit |= nextByte >> (8 - index);
				i++;
			} else {
				digit = (currByte >> (8 - (index + 5))) & 0x1F;
				index = (index + 5) % 8;
				if (index == 0)
					i++;
			}
			base32.append(base32Chars.charAt(digit));
		}
		return base32.toString();
	}

	/**
	 * Decode base32-encoded string into array of bytes.
	 * @param base32 encoded string
	 * @return array decoded values
	 */
	public static byte[] decode(String base32) {
		// Size is floor(5n/8) over every character, including ones skipped below. Skipped
		// characters therefore leave zero bytes at the end, and trailing bits short of a full byte
		// are dropped.
		byte[] bytes = new byte[base32.length() * 5 / 8];
		int bitIndex;
		int start;
		int digit;
		int currByte;

		bitIndex = start = 0;
		currByte = 0;
		for (int i = 0; i < base32.length(); i++) {
			// Lookup the encoded value of the digit
			int lookup = base32.charAt(i) - '0';
			// Skip chars outside the lookup table range
			if (lookup < 0 || lookup >= base32Lookup.length)
				continue;
			digit = base32Lookup[lookup];
			// If this digit is not in the table, ignore it
			if (digit == 0xFF)
				continue;

			// The digit fits in the current byte when it starts at bit 3 or earlier.
			if (bitIndex <= 3) {
				bitIndex = (bitIndex + 5) % 8;
				if (bitIndex == 0) {
					bytes[currByte] |= digit;
					currByte++;
					// Stop once the array is full; any later digits are ignored.
					if (currByte >= bytes.length)
						break;
				} else {
					bytes[currByte] |= digit << (8 - bitIndex);
				}
			} else {
				bitIndex = (bitIndex + 5) % 8;
				// The digit straddles two bytes: its high bits finish this byte and its low bits
				// start the next.
				bytes[currByte] |= (digit >>> bitIndex);
				currByte++;
				if (currByte >= bytes.length)
					break;
				bytes[currByte] |= digit << (8 - bitIndex);
			}
		}
		return bytes;
	}

}
