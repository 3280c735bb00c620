/*
 * Computes a SHA-1 hash of ASCII text and renders it as hex: call init first, then updateASCII any
 * number of times, then finish, and only then digout, which reads the digest that finish stores.
 */
package com.galmezo.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

protected MessageDigest md;
protected byte[] digest;

public String digout() {
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < digest.length; i++) sb.append(PolyConnection.toHex(digest[i], 2));
	return sb.toString();
	}

public void finish() {
	// MessageDigest.digest also resets md, so later updates start a new hash.
	digest = md.digest();
	}

public void init() {
	try {
		md = MessageDigest.getInstance("SHA-1");
	} catch(NoSuchAlgorithmException e) {
		throw new IllegalStateException(e);
		}
	}

public void updateASCII(String s) {
	md.update(s.getBytes(StandardCharsets.US_ASCII));
	}

} /* SHA1 */
