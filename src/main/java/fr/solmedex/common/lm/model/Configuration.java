/*
 * Holds a free-form map of string property names to string values, with Lombok-generated builder
 * and accessors.
 */
package fr.solmedex.common.lm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Map;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Configuration {
	private Map<String, String> properties ;
}
