/*
 * Wraps a single Log in a Lombok data class with a builder, accessors, equals/hashCode and both
 * constructors.
 */
package fr.solmedex.common.lm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The type Log event.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LogEvent {
	/**
	 * Sole field, so equality depends only on it; the no-argument constructor leaves it null.
	 */
	private Log log;
}
