/*
 * One beneficiary of a Vitale card as parsed from XML: identity and rights periods.
 */
package fr.jalbenex.vitale.model.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

import java.util.List;

@Data
public class TAsnBeneficiaire {

	private TAsnIdentification ident;
	/**
	 * Each period is read from a periode element inside a droits wrapper.
	 */
	@JacksonXmlElementWrapper(localName = "droits")
	@JacksonXmlProperty(localName = "periode")
	private List<PeriodeDroits> droits;

	@Data
	public static class PeriodeDroits {
		private String periode;
		private String libelle;
	}
}
