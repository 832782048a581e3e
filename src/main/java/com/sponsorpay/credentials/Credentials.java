package com.sponsorpay.credentials;

import android.content.Context;

import com.sponsorpay.utils.DeviceUtils;
import com.sponsorpay.utils.StringUtils;

import java.util.UUID;

/**
 * Holds the app id, user id and security token, plus a token derived
 * from the app id and user id.
 */
public class Credentials {

	private final String token;
	
	private final String appId; 
		
	private final String userId;
	
	private String securityToken;
	
	/**
	 * Constructor
	 * 
	 * @param appId          AppId to use. Cannot be <code>null</code>
	 * @param userId         UserId to use. Can be <code>null</code>
	 * @param securityToken  Security token to use
	 * @param context        <code>Context</code> to extract the UserId, when it is not defined manually
	 */
	public Credentials(String appId, String userId, String securityToken, Context context) {
		// An empty appId is rejected here too, not just null.
		if(StringUtils.nullOrEmpty(appId)) {
			throw new IllegalArgumentException("AppID cannot be null!");
		}
		this.securityToken = StringUtils.normalize(securityToken);
		this.appId = StringUtils.normalize(appId);
		// The token uses userId as passed, before the device fallback. With appId "abc" and a null
		// userId it hashes "abc-", while getUserId() returns the device id.
		this.token = generateToken(this.appId, userId);
		this.userId = StringUtils.nullOrEmpty(userId) ? DeviceUtils.getUserId(context) : userId;		
	}
		
	/**
	 * Retrieves the <i>Token</i> for the current Credentials
	 * 
	 * @return <b>token</b>
	 */
	public String getToken(){
		return this.token;
	}
	
	public String getAppId(){
		return this.appId;
	}
	
	public String getUserId(){
		return this.userId;
	}
	
	public String getSecurityToken() {
		return this.securityToken;
	}
	
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
	
	
	/**
	 * Generates a name-based UUID token from the app id and user id
	 * 
	 * @param appId appId to use for token generation. Cannot be <code>null</code>
	 * @param userId userId to use for token generation. Can be <code>null</code>
	 * 
	 * @return The token
	 */
	public static String generateToken(String appId, String userId) {
		if(StringUtils.nullOrEmpty(appId)) {
			throw new IllegalArgumentException("AppID cannot be null!");
		}
		// Null and empty userIds both give "appId-", so they produce the same token.
		String data = appId + "-" + (StringUtils.nullOrEmpty(userId) ? "" : userId);
		// nameUUIDFromBytes makes an MD5-based version 3 UUID, so equal inputs always give the
		// same token.
		return UUID.nameUUIDFromBytes(data.getBytes()).toString();
	}
	

	@Override
	public String toString() {
		// An empty or null userId or security token is shown as "N/A".
		return String.format("Credentials token - %s\nAppId - %s\nUserId - %s\nSecurityToken - %s", 
				this.token,
				this.appId, 
				StringUtils.notNullNorEmpty(this.userId) ? this.userId : "N/A", 
				StringUtils.notNullNorEmpty(this.securityToken) ? this.securityToken : "N/A");
	}

}
