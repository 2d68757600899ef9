package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup passphrase, kept on the device encrypted with an AES key from the Android keystore.
 * Where the keystore is not available, the AES key is a random one kept in app-private prefs.
 */
public final class BackupKeys {

    private static final String PREFS = "veldetra_backup";
    private static final String KEY_PASS = "passphrase";
    private static final String KEY_FALLBACK = "fallback_key";
    private static final String ALIAS = "veldetra_backup_passphrase";

    private BackupKeys() {}

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPassphrase(Context context) {
        return prefs(context).contains(KEY_PASS);
    }

    public static boolean savePassphrase(Context context, char[] passphrase) {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(passphrase));
        byte[] plain = Arrays.copyOf(bb.array(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(context, true));
            byte[] iv = c.getIV();
            byte[] enc = c.doFinal(plain);
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return prefs(context).edit()
                    .putString(KEY_PASS, Base64.encodeToString(out, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            return false;
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** The stored passphrase, or null when none is stored or it can't be decrypted. */
    public static char[] loadPassphrase(Context context) {
        String stored = prefs(context).getString(KEY_PASS, null);
        if (stored == null) return null;
        byte[] plain = null;
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            SecretKey key = key(context, false);
            if (key == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
            plain = c.doFinal(in, 12, in.length - 12);
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            char[] out = Arrays.copyOf(cb.array(), cb.limit());
            Arrays.fill(cb.array(), '\0');
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    /** Forgets the passphrase and its key. */
    public static void clearBackup(Context context) {
        prefs(context).edit().remove(KEY_PASS).remove(KEY_FALLBACK).commit();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key(Context context, boolean create) throws Exception {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
        } catch (Exception noKeystore) {
            return fallbackKey(context, create);
        }
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        if (!create) return null;
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return gen.generateKey();
    }

    private static SecretKey fallbackKey(Context context, boolean create) {
        String k = prefs(context).getString(KEY_FALLBACK, null);
        if (k == null) {
            if (!create) return null;
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            k = Base64.encodeToString(raw, Base64.NO_WRAP);
            prefs(context).edit().putString(KEY_FALLBACK, k).commit();
        }
        return new SecretKeySpec(Base64.decode(k, Base64.NO_WRAP), "AES");
    }
}
