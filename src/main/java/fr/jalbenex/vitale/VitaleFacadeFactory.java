package fr.jalbenex.vitale;

/**
 * Produces a VitaleFacade when it is asked for one.
 */
@FunctionalInterface
public interface VitaleFacadeFactory {

	/**
	 * The facade is AutoCloseable, so whoever calls create also closes what it gets.
	 */
	VitaleFacade create();
}
