/*
 * Holds a shared target address and an integer gp in one lazily created instance that all callers
 * reach through getInstance, so a value set in one place is read everywhere.
 */
package com.mz.mktl;

public class WXUtils {
	private String targetAddress;
	private int gp;
	
	public int getGp() {
		return gp;
	}

	public void setGp(int gp) {
		this.gp = gp;
	}

	public String getTargetAddress() {
		return targetAddress;
	}

	public void setTargetAddress(String targetAddress) {
		this.targetAddress = targetAddress;
	}


	/**
	 * Volatile lets the double-checked null test in getInstance see a fully built instance without
	 * locking after the first call.
	 */
	private static volatile WXUtils instance = null;
	private WXUtils(){
		
	}
	
	public static WXUtils getInstance(){
		if(instance == null){
			synchronized(WXUtils.class){
				if(instance == null){
					instance = new WXUtils();
				}
			}
		}
		return instance;
	}
	
}
