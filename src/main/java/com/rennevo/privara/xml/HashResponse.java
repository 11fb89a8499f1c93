/*
 * Service response that carries one hash string alongside the inherited error fields.
 */
package com.rennevo.privara.xml;

public class HashResponse extends ServiceResponseMessage {
	
	private String mHash;

	public String getHash() {
		return mHash;
	}

	public void setHash(String hash) {
		this.mHash = hash;
	}

}
