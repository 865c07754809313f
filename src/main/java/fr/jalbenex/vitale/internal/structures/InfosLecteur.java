package fr.jalbenex.vitale.internal.structures;

import com.sun.jna.Native;
import com.sun.jna.Structure;

import fr.jalbenex.vitale.model.CardReaderInfo;
import fr.jalbenex.vitale.model.ReaderType;

/**
 * One reader as the library lists it: its name and its type.
 */
@Structure.FieldOrder({"nom", "type"})
public class InfosLecteur extends Structure {

	// Field order and the 64-byte name must match the native structure, because resizing nom
	// shifts where type is read.
	public byte[] nom = new byte[64];
	public int type;

	public CardReaderInfo toCardReaderInfo() {
		// Native.toString stops at the first NUL of nom.
		return new CardReaderInfo(Native.toString(nom, "ISO-8859-1"), ReaderType.fromCode(type));
	}
}
