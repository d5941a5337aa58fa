/*
 * Wraps javax.crypto AES encryption and decryption for two transformation names, ECB and CBC with
 * PKCS5 padding, with Base64 text at the string boundary. The String entry points turn the key and
 * text into UTF-8 bytes. decrypt and encrypt then pick a private helper by the exact
 * transformation string, and each helper builds a SecretKeySpec, inits a Cipher and runs doFinal.
 * Every failure returns null instead of throwing, so callers must check for null. decryptCbc and
 * encryptCbc take the caller's IV, while the CBC helpers chosen by name use the shared IV field.
 */
package app.util;

import android.util.Base64;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtil {
    /**
     * Sixteen bytes, the AES block size that CBC needs for an IV. It is shared by decryptCbcBase64
     * and encryptCbcRaw, so text encrypted by one decrypts with the other.
     */
    private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Expects in to be Base64 text of a ciphertext; the UTF-8 bytes of the Base64 characters go to
     * decrypt, which decodes them. The key string's UTF-8 bytes must be 16, 24 or 32 long for AES,
     * or the helper catches the failure and null comes back. The plaintext is rebuilt with the
     * platform default charset, not explicitly UTF-8.
     */
    public static String decryptString(String in, String key, String algorithm) {
        String output;
        try {
            byte[] byteKey = key.getBytes("UTF-8");
            byte[] byteIn = in.getBytes("UTF-8");
            byte[] decrypted = decrypt(byteKey, byteIn, algorithm);
            output = decrypted == null ? null : new String( decrypted );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    /**
     * Only the two exact transformation strings are recognised; any other, even one differing in
     * case, yields null, and a null algorithm throws NullPointerException. Both branches treat in
     * as Base64 text, whereas encrypt takes and returns raw bytes.
     */
    public static byte[] decrypt(byte[] key, byte[] in, String algorithm) {
        if (algorithm.equals("AES/ECB/PKCS5Padding")) {
            return decryptEcbBase64(key, in);
        } else if (algorithm.equals("AES/CBC/PKCS5Padding")){
            return decryptCbcBase64(key, in);
        } else {
            return null;
        }
    }

    private static byte[] decryptCbcBase64(byte[] key, byte[] in) {
        try {
            byte[] input = Base64.decode(in, Base64.DEFAULT);
            IvParameterSpec IV = new IvParameterSpec(ZERO_IV);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
            return cipher.doFinal(input);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The base64 flag decides whether in is Base64 text to decode first or raw ciphertext. The iv
     * must be 16 bytes. Unlike the other helpers, this one passes the failure's message and stack
     * trace to LogUtil.logVerbose, whose body is empty, so nothing is printed.
     */
    public static byte[] decryptCbc(byte[] key, byte[] in, byte[] iv, boolean base64) {
        try {
            byte[] input;
            if (base64) {
                input = Base64.decode(in, Base64.DEFAULT);
            } else {
                input = in;
            }
            IvParameterSpec IV = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
            return cipher.doFinal(input);
        } catch (Exception e) {
            // Renders the full stack trace into a String so it can travel as part of the log
            // message.
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            LogUtil.logVerbose("CipherUtil", e.getLocalizedMessage()+"\n"+w.toString());
            return null;

        }
    }

    /**
     * ECB uses no IV, so init receives only the key.
     */
    private static byte[] decryptEcbBase64(byte[] key, byte[] in) {
        try {
            byte[] input = Base64.decode(in, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(input);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base64.DEFAULT wraps lines and ends the text with a newline, unlike the single-line NO_WRAP
     * output of encryptToBase64.
     */
    public static String encryptEcbToBase64(String message, String key) {
        String output;
        try {
            byte[] encryptedData = encryptEcb(key.getBytes("UTF-8"), message.getBytes("UTF-8"));
            output = Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    /**
     * Reverse of decryptString for the same key and algorithm: the UTF-8 message bytes are
     * encrypted raw, then Base64-encoded on one line. For example, a 5-byte message pads to one
     * 16-byte block, which gives 24 Base64 characters. An unknown algorithm or a failed cipher
     * gives null.
     */
    public static String encryptToBase64(String message, String key, String algorithm) {
        String output;
        try {
            byte[] encryptedData = encrypt(key.getBytes("UTF-8"), message.getBytes("UTF-8"), algorithm);
            output = encryptedData == null ? null : Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            output = null;
        }
        return output;
    }

    public static byte[] encryptEcb(byte[] key, byte[] message) {
        return encrypt(key, message, "AES/ECB/PKCS5Padding");
    }

    /**
     * Same choice by name as decrypt, but in and the result are raw bytes, and Base64 is left to
     * the callers.
     */
    public static byte[] encrypt(byte[] key, byte[] in, String algorithm) {
        if (algorithm.equals("AES/ECB/PKCS5Padding")) {
            return encryptEcbRaw(key, in);
        } else if (algorithm.equals("AES/CBC/PKCS5Padding")){
            return encryptCbcRaw(key, in);
        } else {
            return null;
        }
    }

    private static byte[] encryptCbcRaw(byte[] key, byte[] message) {
        try {
            // Uses the shared IV, so decryptCbcBase64 can reverse the result without the IV being
            // stored or sent.
            IvParameterSpec IV = new IvParameterSpec(ZERO_IV);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
            return cipher.doFinal(message);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counterpart of decryptCbc with base64 false: raw bytes in and out and a caller-supplied
     * 16-byte IV. Failures return null without logging.
     */
    public static byte[] encryptCbc(byte[] key, byte[] message, byte[] iv) {
        try {
            IvParameterSpec IV = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IV);
            return cipher.doFinal(message);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The output length is the input rounded up to the next multiple of 16, and a whole extra
     * block is added when the input is already aligned: 5 bytes in gives 16 out, and 16 bytes in
     * gives 32 out.
     */
    private static byte[] encryptEcbRaw(byte[] key, byte[] message) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(message);
        } catch (Exception e) {
            return null;
        }
    }

}
