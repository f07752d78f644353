package com.galratec.arithmetic;

import java.io.Serializable;

/**
 * Serializable holder for one access point. There are no setters, but the fields are
 * package-private, so classes in com.galratec.arithmetic can change them after construction.
 */
public class APData implements Serializable{
	private static final long serialVersionUID = 1L;
	String SSID;
	String BSSID;
	int channel;
	int level;
	String capabilities;
	String password;
	
	public APData(String str_SSID, String str_BSSID, int int_channel, int int_level, String str_capabilities, String str_password){
		this.SSID = str_SSID;
		this.BSSID = str_BSSID;
		this.channel = int_channel;
		this.level = int_level;
		this.capabilities = str_capabilities;
		this.password = str_password;
	}
	
	public String getSSID(){return SSID;}
	public String getBSSID(){return BSSID;}
	public int getChannel(){return channel;}
	public int getLevel(){return level;}
	public String getCapabilities(){return capabilities;}
	public String getPassword(){return password;}
}
