package com.belnolix.android.cloudnasfrontend.dao;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * 
 * Cette classe sert à retourner le response d'une requete Http
 *
 */
public class HttpGetResponse {
	// Stream de données à lire
	private InputStream inputStream;
	// ResponseMetadata contient les informations envoyées dans le header
	private ResponseMetadata metaData;
	// Requete GET à l'origine des données
	private final HttpGet httpGet;

	/**
	 * Cet HttpGetResponse Cette fonction va récuperer la réponse de la requete
	 * 
	 * @param inputStream
	 * @param metaData
	 * @param httpGet
	 */

	public HttpGetResponse(InputStream inputStream, ResponseMetadata metaData, HttpGet httpGet) {
		this.inputStream = inputStream;
		this.metaData = metaData;
		// The request stays with its stream and cannot be replaced. Only the stream and the
		// metadata have setters.
		this.httpGet = httpGet;
	}

	public HttpGet getHttpGet() {
		return httpGet;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public ResponseMetadata getMetaData() {
		return metaData;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setMetaData(ResponseMetadata metaData) {
		this.metaData = metaData;
	}

}
