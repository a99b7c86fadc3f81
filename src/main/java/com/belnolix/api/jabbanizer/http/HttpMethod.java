package com.belnolix.api.jabbanizer.http;

public enum HttpMethod {
	GET, POST, PUT, DELETE
}
