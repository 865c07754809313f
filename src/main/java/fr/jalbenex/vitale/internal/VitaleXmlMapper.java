package fr.jalbenex.vitale.internal;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * Reads the XML of the Vitale card; elements the model doesn't hold are skipped.
 */
public class VitaleXmlMapper extends XmlMapper {

	public VitaleXmlMapper() {
		// Without this, any element the model lacks would fail the whole read of the card.
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
