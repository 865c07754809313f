/*
 * Formats the birth date from an identification record as a slash-separated string, trying the
 * eight-character date first, then the six-character card date.
 */
package fr.jalbenex.vitale.utils;

import fr.jalbenex.vitale.model.data.TAsnIdentification;

import org.apache.commons.lang3.StringUtils;

public class VitaleUtils {
	
	public static String getDateNaissance(TAsnIdentification asnIdentification) {
		
		if(asnIdentification.getNaissance() != null) {
			// An eight-character date is cut 2/2/4, so "01021990" becomes "01/02/1990".
			if(StringUtils.isNotEmpty(asnIdentification.getNaissance().getDate()) && asnIdentification.getNaissance().getDate().length() == 8) {
				return	asnIdentification.getNaissance().getDate().substring(0,2) + "/"
						+ asnIdentification.getNaissance().getDate().substring(2,4) + "/"
						+ asnIdentification.getNaissance().getDate().substring(4,8);
			}
			// The card date is stored as YYMMDD and is reversed to DD/MM/YY
			if(StringUtils.isNotEmpty(asnIdentification.getNaissance().getDateEnCarte()) && asnIdentification.getNaissance().getDateEnCarte().length() == 6) {
				// A six-character card date such as "900201" becomes "01/02/90".
				return	asnIdentification.getNaissance().getDateEnCarte().substring(4,6) + "/"
						+ asnIdentification.getNaissance().getDateEnCarte().substring(2,4) + "/"
						+ asnIdentification.getNaissance().getDateEnCarte().substring(0,2);
			}
			// When neither length matches, the raw date is returned unformatted, falling back to
			// the card date if the date is empty.
			return StringUtils.isNotEmpty(asnIdentification.getNaissance().getDate()) 
					? asnIdentification.getNaissance().getDate()
					: asnIdentification.getNaissance().getDateEnCarte();
		}
		
		// With no birth data at all, an empty string is returned instead of null.
		return "";
	}

}
