/*
 * The kind of card that a dialog message or error concerns.
 */
package fr.jalbenex.vitale.model;

public enum CardType {
	VITALE,
	CPS
}
