/*
 * Describes one licensed component: which named component it is, its license validity window,
 * whether it is active, its per-day request and per-month user limits, and its forbidden paths.
 * When built without them, the builder sets the start to now, the end to five years later, active
 * to true and forbidden paths to an empty list.
 */
package fr.solmedex.common.lm.model;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Component {

	@NotNull
	private ComponentName name;
	@Builder.Default
	private Instant licenseStartDate = Instant.now();
	@Builder.Default
	private Instant licenseEndDate = ZonedDateTime.now().plusYears(5).toInstant();
	@Builder.Default
	private Boolean active = true;
	private Long maxRequestPerDay;
	private Long maxUserPerMonth;
	@Builder.Default
	private List<String> forbiddenPaths = new ArrayList<>();

	public enum ComponentName {
		INSI("/insi", "/insi/"),
		CPS("/cps"),
		CARTE_VITALE("/vitale"),
		DMP("/dmp", "/dmp/td21SubmitDocuments", "/dmp/td32RetrieveContent"),
		MSSANTE("/mssante"),
		ANNUAIRE("/annuaire"),
		APCV("/apcv"),
		PFI("/pfi"),
		PFI_CONNECT("/pfi-connect"),
		@JsonEnumDefaultValue
		UNKNOWN("/unknown");

		@Getter
		private final String path;
		@Getter
		private List<String> logPaths = new ArrayList<>();

		/**
		 * With no extra arguments, logPaths is an empty array, so CPS gets an empty list and INSI
		 * gets ["/insi/"]. Arrays.asList returns a fixed-size list, so adding to it fails.
		 */
		ComponentName(String path, String... logPaths) {
			this.path = path;
			this.logPaths = logPaths != null ? Arrays.asList(logPaths) : Collections.emptyList();
		}
	}
}
