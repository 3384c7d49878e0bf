package com.lanvezo.pas.content.utils.rsflowinvoke;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the password that -cp reads and decrypts the text that -ep is given: Triple DES (DESede,
 * CBC) under the program's own key, the random IV in front of the cipher text, all as Base64.
 */
public class TripleDES
{
	private static final byte[] KEY = "JRSFlowInvoke-3DES-key-1".getBytes(StandardCharsets.US_ASCII);
	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 8;

	private static String encryptPassword(String password)
		throws Exception
	{
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));

		byte[] text = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, text, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(text);
	}

	public static String decryptPassword(String encrypted)
		throws Exception
	{
		byte[] text = Base64.getDecoder().decode(encrypted.trim());
		byte[] iv = Arrays.copyOf(text, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(text, IV_LENGTH, text.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a password typed at the console (standard input when there is no console) and returns
	 * the text that -ep accepts.
	 */
	public static String createPassword()
		throws Exception
	{
		Console console = System.console();
		String password;

		if (console != null)
			password = new String(console.readPassword("Password: "));
		else
		{
			System.err.print("Password: ");
			password = new BufferedReader(new InputStreamReader(System.in)).readLine();
		}

		if (password == null || password.length() == 0)
			throw new Exception("No password was entered.");

		return encryptPassword(password);
	}

	private static Cipher cipher(int mode, byte[] iv)
		throws Exception
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(iv));
		return cipher;
	}
}
