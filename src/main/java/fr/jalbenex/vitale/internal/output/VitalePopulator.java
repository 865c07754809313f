/*
 * Fills the label fields of a read card through the facade's dictionary lookup: the civility of a
 * CPS card, and for a Vitale card each beneficiary's qualité and each rights period.
 */
package fr.jalbenex.vitale.internal.output;

import fr.jalbenex.vitale.VitaleFacadeImpl;
import fr.jalbenex.vitale.model.CardCpsInfo;
import fr.jalbenex.vitale.model.CardVitaleInfo;
import fr.jalbenex.vitale.model.data.Dictionnaire;
import fr.jalbenex.vitale.model.data.TAsnBeneficiaire;

import java.util.List;

/**
 * Fills the labels of the cards' coded values from the library's dictionary.
 */
public class VitalePopulator {

	public void populate(CardVitaleInfo cardVitale, VitaleFacadeImpl facade) {
		// A card with no data or no beneficiary list is left as it is rather than failing.
		if (cardVitale.getData() == null || cardVitale.getData().getListeBenef() == null) {
			return;
		}
		for (TAsnBeneficiaire beneficiaire : cardVitale.getData().getListeBenef()) {
			if (beneficiaire.getIdent() != null) {
				beneficiaire.getIdent().setLibelleQualite(
						facade.getDictionnaireLibelle(Dictionnaire.Table.TABLE_QUALITE.getCode(), beneficiaire.getIdent().getQualite(), 0));
			}
			List<TAsnBeneficiaire.PeriodeDroits> droits = beneficiaire.getDroits();
			// The period's index is the position, so the first period asks with 0 and the second
			// with 1; a null list skips the loop.
			for (int position = 0; droits != null && position < droits.size(); position++) {
				droits.get(position).setLibelle(
						facade.getDictionnaireLibelle(Dictionnaire.Table.TABLE_DROIT.getCode(), droits.get(position).getPeriode(), position));
			}
		}
	}

	public void populate(CardCpsInfo cardCps, VitaleFacadeImpl facade) {
		cardCps.setLibelleCivilite(facade.getDictionnaireLibelle(Dictionnaire.Table.TABLE_CIVILITE.getCode(), cardCps.getCodeCivilite(), 0));
	}
}
