package app.memory2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Эвристический детектор секретов в тексте письма: пароли и ключи, сид-фразы, номера карт.
public abstract class SecretDetector {

	// Ключевые слова секретов (рус./англ.); регистр не учитывается, в том числе для кириллицы.
	public static final Pattern passwordPattern = Pattern.compile("(парол|password|passwd|seed[\\s-]?phrase|мнемоник|api[_\\s-]?key|apikey|секретн[\\p{L}\\p{N}_]*\\s+(?:слов|вопрос|ключ|фраз)|(?<![\\p{L}\\p{N}_])token(?![\\p{L}\\p{N}_])|(?<![\\p{L}\\p{N}_])токен(?![\\p{L}\\p{N}_])|приватн[\\p{L}\\p{N}_]*\\s+ключ|private\\s+key|(?<![\\p{L}\\p{N}_])cvv(?![\\p{L}\\p{N}_])|(?<![\\p{L}\\p{N}_])cvc(?![\\p{L}\\p{N}_])|пин[\\s-]?код|(?<![\\p{L}\\p{N}_])pin(?![\\p{L}\\p{N}_])|кодов[\\p{L}\\p{N}_]*\\s+слов)", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	// Значение после ':' или '=' (не URL): от 6 символов с цифрой или от 12 символов.
	public static final Pattern assignedSecretPattern = Pattern.compile("(?<!https)(?<!http)(?<!ftp)(?<!mailto)[:=]\\s*(?!https?://|ftp://)(?:(?=\\S*\\d)\\S{6,}|\\S{12,})");

	/** Упоминание сид-фразы / мнемоники. */
	public static final Pattern seedPhrasePattern = Pattern.compile("(seed[\\s-]?phrase|мнемоник|мнемофраз)", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	/** Не меньше 12 слов подряд из строчных латинских букв (от 3 букв каждое). */
	public static final Pattern passphrasePattern = Pattern.compile("(?:[a-z]{3,}\\s+){11,}[a-z]{3,}");

	/**
	 * Похожая на ключ API строка от 26 символов, содержащая заглавную букву и цифру.
	 */
	public static final Pattern apiKeyPattern = Pattern.compile("(?<![A-Za-z0-9])(?=\\S*[A-Z])(?=\\S*\\d)[A-Za-z0-9+/=_-]{26,}(?![A-Za-z0-9])");

	/**
	 * Секрет: ключевое слово + присвоенное значение, сид-фраза + цепочка слов, ключевое слово + строка,
	 * похожая на ключ, или номер карты рядом с CVV/CVC.
	 */
	public static boolean looksSecret(String body) { if (body == null || body.isEmpty())
		return false;
		// Computed once and shared by the assigned-value and key-like rules; the keyword need not
		// be adjacent to the value it accompanies.
		boolean keyword = passwordPattern.matcher(body).find();
		// Example: "password: hunter22" matches (8 characters with a digit), while "password: abc"
		// alone does not.
		if (keyword && assignedSecretPattern.matcher(body).find()) return true;
		// The word chain must be lowercase Latin; a single capitalised word breaks it.
		if (seedPhrasePattern.matcher(body).find() && passphrasePattern.matcher(body).find()) return true;
		if (keyword && apiKeyPattern.matcher(body).find()) return true;
		// Cards are checked whether or not a keyword was found.
		return hasCardNumber(body);
	}

	/**
	 * Номер карты (13–19 цифр, допустимы пробелы и дефисы, проходит Luhn) в тексте с упоминанием CVV/CVC/CVV2.
	 */
	public static boolean hasCardNumber(String body) { if (!Pattern.compile("(?<![\\p{L}\\p{N}_])(cvv|cvc|cvv2)(?![\\p{L}\\p{N}_])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher(body).find())
		return false;
		// One space or hyphen may follow each digit; a run of more than 19 digits never matches,
		// since the lookarounds forbid a digit on either side.
		Matcher m = Pattern.compile("(?<!\\d)(?:\\d[ -]?){13,19}(?!\\d)").matcher(body);
		while (m.find()) {
			// Separators are stripped so only digits reach luhnValid.
			String raw = m.group().replaceAll("[ -]", ""); if (luhnValid(raw)) return true; }
		return false;
	}

	/** Проверка Luhn для строки цифр длиной не меньше 13. */
	public static boolean luhnValid(String digits) { int s = 0; boolean alt = false;
		// Doubling step example: digit 8 becomes 16, then 7. The length check comes last, so fewer
		// than 13 digits fails even when the sum is divisible by 10.
		for (int i = digits.length() - 1; i >= 0; i--) { int n = digits.charAt(i) - '0'; if (alt) { n *= 2; if (n > 9) n -= 9; } s += n; alt = !alt; } return digits.length() >= 13 && s % 10 == 0; }
}
