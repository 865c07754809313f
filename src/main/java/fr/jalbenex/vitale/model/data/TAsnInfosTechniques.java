package fr.jalbenex.vitale.model.data;

import lombok.Data;

/**
 * Elements missing from the XML leave fields null, or 0 for the int carteDeTest.
 */
@Data
public class TAsnInfosTechniques {

	private String numSerie;
	/**
	 * The card's state when it was inserted.
	 */
	private int carteDeTest;
}
