/*
 * A beneficiary's identity; libelleQualite is filled by VitalePopulator from the qualite code
 * through the dictionary.
 */
package fr.jalbenex.vitale.model.data;

import lombok.Data;

@Data
public class TAsnIdentification {

	private String nom;
	private String prenom;
	private Naissance naissance;
	private String qualite;
	private String libelleQualite;

	@Data
	public static class Naissance {
		/** JJMMAAAA */
		private String date;
		/** AAMMJJ */
		private String dateEnCarte;
	}
}
