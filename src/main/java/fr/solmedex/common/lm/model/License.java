package fr.solmedex.common.lm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Licence as returned by the backend: a token and the components it grants.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class License {

	private UUID token;
	@Builder.Default
	private List<Component> components = new ArrayList<>();

	/**
	 * The path of every component the licence does not hold in force (absent, inactive, or now
	 * outside its dates), then every component's own forbidden paths.
	 */
	public List<String> getForbiddenUrlPaths() {
		// With no components at all, every ComponentName path is forbidden.
		List<String> paths = Stream.of(Component.ComponentName.values())
				.filter(name -> getComponents().stream().noneMatch(c -> c.getName() == name && isInForce(c)))
				.map(Component.ComponentName::getPath)
				.collect(Collectors.toList());
		getComponents().stream().filter(c -> c.getForbiddenPaths() != null).forEach(c -> paths.addAll(c.getForbiddenPaths()));
		return paths;
	}

	/**
	 * The log paths of the components the licence holds in force.
	 */
	public List<String> getLogPaths() {
		return getComponents().stream()
				.filter(c -> c.getName() != null && isInForce(c))
				.flatMap(c -> c.getName().getLogPaths().stream())
				.collect(Collectors.toList());
	}

	public List<Component> getComponents() {
		// A null list reads as an empty immutable one, so callers never check for null.
		return components == null ? List.of() : components;
	}

	private static boolean isInForce(Component component) {
		Instant now = Instant.now();
		// A null active flag counts as active. Both dates are inclusive bounds, and a missing date
		// leaves that side open.
		return !Boolean.FALSE.equals(component.getActive())
				&& (component.getLicenseStartDate() == null || !now.isBefore(component.getLicenseStartDate()))
				&& (component.getLicenseEndDate() == null || !now.isAfter(component.getLicenseEndDate()));
	}
}
