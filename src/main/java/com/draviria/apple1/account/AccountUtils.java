/*
 * Derives an account key from the first Google-type account registered in AccountManager.
 * getAccountKey asks getAccountName, which takes the first such account through getFirstAccount
 * and cuts its name at "@" with stripDomain. The result is XOR-encoded with a salt string resource
 * through XorBase64Codec and then hashed by md5 into hex. The two hashing helpers are public, so
 * other callers can use them too.
 */
package com.draviria.apple1.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.content.Context;
import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.billing.XorBase64Codec;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AccountUtils {

	/**
	 * Throws AccountsException when no Google-type account exists or its local part is empty, so
	 * callers must handle that case rather than expect null.
	 */
	public static String getAccountKey(Context context) throws AccountsException {

		String accName = getAccountName(context);

		if (TextUtils.isEmpty(accName)) {
			throw new AccountsException();
		} else {

			String acc_key_salt = context.getString(R.string.account_salt_key);
			String acc_key_encrypted = XorBase64Codec.encode(accName, acc_key_salt);
			String acc_key_hashed = md5(acc_key_encrypted);
			return acc_key_hashed;
		}
	}

	@Deprecated
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(), 0, s.length());
			// Signum 1 makes BigInteger read the 16 digest bytes as unsigned, so the hex string
			// never carries a minus sign.
			String hash = new BigInteger(1, digest.digest()).toString(16);
			return hash;

		} catch (Exception e) {
			// Any failure, including a null input, yields an empty string instead of an exception.
			return "";
		}
	}

	// Same as md5, but zero-padded to 32 hex digits
	public static String md5Padded(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			String hash = String.format("%032x", new BigInteger(1, digest.digest()));
			return hash;

		} catch (Exception e) {
			return "";
		}
	}

	private static String getAccountName(Context context) {

		AccountManager accountManager = AccountManager.get(context);

		Account account = getFirstAccount(accountManager);
		// For example "name@host" becomes "name". With no account the null result makes
		// getAccountKey throw.
		return account == null ? null : stripDomain(account.name);
	}

	private static Account getFirstAccount(AccountManager accountManager) {

		Account[] accounts = accountManager.getAccountsByType("com.google");

		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			return null;
		}

		return account;
	}

	private static String stripDomain(String domain) {
		if (!TextUtils.isEmpty(domain)) {
			int symbol = domain.indexOf("@");
			// Cuts at the first "@". A name without one is returned whole, and null or empty input
			// is returned unchanged.
			return symbol != -1 ? domain.substring(0, symbol) : domain;
		}
		return domain;
	}
}
