/*
 * Names the four git object types and maps text to a type by comparing characters against each
 * name in declaration order.
 */
package de.brilaro.git;

public enum ObjectType {
	BLOB("blob"), TREE("tree"), TAG("tag"), COMMIT("commit");

	private final static ObjectType[] VALUES = values();
	private final String type;
	private final byte[] bytes;

	ObjectType(String type) {
		this.type = type;
		// Each char is narrowed to one byte, which is exact only for ASCII names like these.
		bytes = new byte[type.length()];
		for(int i = 0;i<type.length();i++) {
			bytes[i] = (byte) type.charAt(i);
		}
	}

	public String getType() {
		return type;
	}

	byte[] getTypeBytes() {
		return bytes;
	}

	public static ObjectType fromString(CharSequence c) {
		for (ObjectType t : ObjectType.VALUES) {
			boolean match = true;
			// Only the first c.length() characters are compared, so a prefix matches; for example,
			// "t" returns TREE because TREE is checked before TAG.
			for (int i = 0; i < c.length(); i++) {
				if (t.type.charAt(i) != c.charAt(i)) {
					match = false;
					break;
				}
			}
			if (match) {
				return t;
			}
		}
		return null;
	}
}
