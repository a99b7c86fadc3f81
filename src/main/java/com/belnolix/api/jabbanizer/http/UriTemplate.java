package com.belnolix.api.jabbanizer.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path template such as /me/order/{orderId}/details/{detailId}.
 */
public class UriTemplate {

	private static final Pattern VARIABLE = Pattern.compile("\\{([^/{}]*)\\}");

	private final String template;

	public UriTemplate(String template) {
		this.template = template;
	}

	/**
	 * @return "serviceName" for "{serviceName}"; the segment itself when it is no placeholder
	 */
	public static String getVariableName(String segment) {
		Matcher matcher = VARIABLE.matcher(segment);
		return matcher.matches() ? matcher.group(1) : segment;
	}

	/**
	 * @return the placeholder names, in the order they appear
	 */
	public List<String> getVariables() {
		List<String> variables = new ArrayList<String>();
		Matcher matcher = VARIABLE.matcher(template);
		while (matcher.find()) {
			variables.add(matcher.group(1));
		}
		return variables;
	}

}
