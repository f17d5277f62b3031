package net.welvabex.android.util;

import java.text.Normalizer;

/**
 * Search by Korean initial consonants (choseong): "ㅎㄱ" finds "한글".
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	private static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ',
			'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private static boolean isHangul(char c) {
		return c >= HANGUL_BEGIN && c <= HANGUL_END;
	}

	private static boolean isInitialSound(char c) {
		for (char i : INITIAL_SOUND) {
			if (i == c) {
				return true;
			}
		}
		return false;
	}

	private static char initialOf(char c) {
		return isHangul(c) ? INITIAL_SOUND[(c - HANGUL_BEGIN) / (21 * 28)] : Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
	}

	/**
	 * The group title of a name: the initial consonant of a Hangul first letter, else the first
	 * letter upper-cased without its accent, as the name sort groups it; "" for an empty name.
	 */
	public static String getInitialSound(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		return String.valueOf(Character.toUpperCase(initialOf(text.charAt(0))));
	}

	/**
	 * Whether search stands anywhere in value, where an initial consonant in search matches any
	 * syllable that begins with it.
	 */
	public static boolean matchString(String value, String search) {
		if (value == null || search == null) {
			return false;
		}
		int length = search.length();
		for (int start = 0; start + length <= value.length(); start++) {
			int i = 0;
			for (; i < length; i++) {
				char s = search.charAt(i);
				char v = value.charAt(start + i);
				if (isInitialSound(s) ? initialOf(v) != s : v != s) {
					break;
				}
			}
			if (i == length) {
				return true;
			}
		}
		return false;
	}
}
