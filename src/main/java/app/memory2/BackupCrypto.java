package app.memory2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Шифрование резервной копии памяти паролем пользователя: ключ выводится из пароля (PBKDF2),
// данные шифруются AES-GCM.
// Формат blob: [1 байт версия][16 байт соль][12 байт IV GCM][ciphertext+tag].
public abstract class BackupCrypto {
	/**
	 * Shared by all calls; SecureRandom is thread-safe, so concurrent backups may draw salt and IV
	 * from it.
	 */
	public static final SecureRandom random = new SecureRandom();

	// Число итераций PBKDF2.
	private static final int PBKDF2_ITERATIONS = 210_000;

	public static final int VERSION = 1;

	// Для каждой копии новые случайные соль и IV; оба хранятся в blob открыто.
	public static byte[] encrypt(String json, char[] password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		// Sizes are fixed by the blob layout (16-byte salt, 12-byte GCM IV), and decrypt reads
		// them back at the same offsets.
		byte[] salt = new byte[16];
		byte[] iv = new byte[12];
		random.nextBytes(salt);
		random.nextBytes(iv);

		SecretKey key = deriveKey(password, salt);
		Cipher ciph = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag is appended by doFinal, so ct is 16 bytes longer than the UTF-8 input;
		// an empty JSON string gives a 45-byte blob.
		ciph.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] ct = ciph.doFinal(json.getBytes(StandardCharsets.UTF_8));

		byte[] blob = new byte[1 + 16 + 12 + ct.length];
		// VERSION is a compile-time int constant, so it narrows to byte implicitly; it must stay
		// within -128..127.
		blob[0] = VERSION;

		// Собираем blob: [версия][соль][IV][ciphertext+tag]; соль и IV не секрет.
		System.arraycopy(salt, 0, blob, 1, 16);
		System.arraycopy(iv, 0, blob, 1 + 16, 12);
		System.arraycopy(ct, 0, blob, 1 + 16 + 12, ct.length);
		return blob;
	}

	// Расшифровка: тот же пароль + сохранённые соль/IV -> тот же ключ; иначе тег GCM не сходится и
	// doFinal бросает GeneralSecurityException.
	public static String decrypt(byte[] blob, char[] password) throws GeneralSecurityException {
		// 29 bytes is the header alone; a ciphertext shorter than the 16-byte tag still fails
		// later, in doFinal.
		if (blob == null || blob.length < 1 + 16 + 12 || blob[0] != VERSION) throw new GeneralSecurityException("неизвестный формат резервной копии");
		byte[] salt = Arrays.copyOfRange(blob, 1, 1 + 16);
		byte[] iv = Arrays.copyOfRange(blob, 1 + 16, 1 + 16 + 12);
		byte[] ct = Arrays.copyOfRange(blob, 1 + 16 + 12, blob.length);

		SecretKey key = deriveKey(password, salt);
		Cipher ciph = Cipher.getInstance("AES/GCM/NoPadding");
		ciph.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));

		byte[] plain = ciph.doFinal(ct);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * The 256-bit output gives an AES-256 key; 210,000 iterations make each call slow, and it runs
	 * once per encrypt or decrypt.
	 */
	public static SecretKey deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException  {
		
		SecretKeyFactory fact = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, 256);
		try {
			// clearPassword wipes only the spec's own copy of the password; the caller's array is
			// left unchanged.
			return new SecretKeySpec(fact.generateSecret(spec).getEncoded(), "AES");
		} finally {
			// Ключ уже выведен — стираем копию пароля из spec.
			spec.clearPassword();
		}
	}
}
