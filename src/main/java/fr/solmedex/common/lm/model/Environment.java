/*
 * Names the two deployment environments, production and development.
 */
package fr.solmedex.common.lm.model;

public enum Environment {
	PROD,
	DEV
}
