/*
 * Wraps the data parsed from a Vitale card's XML.
 */
package fr.jalbenex.vitale.model;

import fr.jalbenex.vitale.model.data.TAsnDonneesVitale;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CardVitaleInfo {

	private TAsnDonneesVitale data;
}
