/*
 * Jackson maps the card's XML onto this; tech holds its technical data.
 */
package fr.jalbenex.vitale.model.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import lombok.Data;

import java.util.List;

/**
 * The XML of a Vitale card.
 */
@Data
public class TAsnDonneesVitale {

	private TAsnInfosTechniques tech;
	/**
	 * Beneficiaries come from benef elements inside a listeBenef wrapper; VitalePopulator skips
	 * the card when this list is null.
	 */
	@JacksonXmlElementWrapper(localName = "listeBenef")
	@JacksonXmlProperty(localName = "benef")
	private List<TAsnBeneficiaire> listeBenef;
}
