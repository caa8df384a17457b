package com.cysario.baconreader.data;

public class Session {

	public String accessToken;
	public String refreshToken;
	public long expires;
	public boolean isOver18;
	public boolean isMod;
	public boolean isGold;
	public long createdUtc;
	public String userId;
	public String name;
	public int goldCreddits;

}
