package com.belnolix.api.jabbanizer.auth;

/**
 * Interface representing an object used to get the credentials required for signing the Http Requests.
 * 
 */
public interface CredentialProvider {

	/**
	 * Gets the application application key identifying the application sending requests
	 * 
	 * @return the application key
	 */
	public String getApplicationKey();

	/**
	 * Gets the application application secret key used to sign requests
	 * 
	 * @return the application secret
	 */
	public String getApplicationSecret();

	/**
	 * Gets the consumer key identifying the end user or application logged
	 * 
	 * @return the consumer key
	 */
	public String getConsumerKey();

	/**
	 * Gets the application request timestamp
	 * 
	 * @return the timestamp
	 */
	public long getTimestamp();

}
