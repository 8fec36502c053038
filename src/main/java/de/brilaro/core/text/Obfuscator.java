package de.brilaro.core.text;

/**
 * Helper class to obfuscate email addresses
 */
public class Obfuscator {
	/**
	 * Obfuscates a string. Strings of up to three chars become "***", strings
	 * shorter than ten chars keep their first three chars followed by "****",
	 * longer strings keep their first third and their remaining last part
	 * around "***". To illustrate the functionality some input / output pairs:
	 * <ul>
	 * <li>"here3" -> "her****"</li>
	 * <li>"it is me" -> "it ****"</li>
	 * </ul>
	 */
	public static String obfuscateString(String value) {
		if (value == null) {
			return null;
		}

		if (value.length() < 10) {
			if (value.length() <= 3) {
				return "***";
			} else {
				return value.substring(0, 3) + "****";
			}
		}

		// For ten or more chars the first third and the same-sized middle third are hidden behind
		// "***", e.g. length 10 gives l=3, rest=4: "abcdefghij" -> "abc***ghij".
		int l = value.length() / 3;
		int rest = value.length() - (2 * l);

		return value.substring(0, l) + "***"
				+ value.substring(value.length() - rest, value.length());
	}

	/**
	 * Obfuscates an email by obfuscating the part before and the part after
	 * the '@' separately. Without a usable '@' the whole string is obfuscated.
	 */
	public static String obfuscateEmail(String email) {
		if (email == null) {
			return null;
		}

		int idx = email.indexOf('@');
		if (idx > 0 && idx < email.length() - 1) {
			String nick = email.substring(0, idx);
			String domain = email.substring(idx + 1, email.length());
			return String.format("%s@%s", obfuscateString(nick),
					obfuscateString(domain));
		} else {
			return obfuscateString(email);
		}
	}

}
