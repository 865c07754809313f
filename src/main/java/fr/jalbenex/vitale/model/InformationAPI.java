package fr.jalbenex.vitale.model;

import lombok.Data;

import java.util.Map;

/**
 * What the library says of itself, and how it runs here.
 */
@Data
public class InformationAPI {

	private ApiLecVitale apiLecVitale;
	/**
	 * Free-form key/value details of the running setup.
	 */
	private Map<String, String> runningInfos;

	@Data
	public static class ApiLecVitale {
		private String version;
	}
}
