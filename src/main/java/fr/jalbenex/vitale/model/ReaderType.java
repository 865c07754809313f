package fr.jalbenex.vitale.model;

import java.util.stream.Stream;

/**
 * The type of a reader, as the library codes it.
 */
public enum ReaderType {
	TYPE_INCONNU(0),
	TYPE_VITALE(1),
	TYPE_CPS(2);

	private final int code;

	ReaderType(int code) {
		this.code = code;
	}

	/**
	 * An unknown code gives TYPE_INCONNU.
	 */
	public static ReaderType fromCode(int code) {
		// For example, fromCode(7) gives TYPE_INCONNU, just as fromCode(0) does.
		return Stream.of(values()).filter(type -> type.code == code).findFirst().orElse(TYPE_INCONNU);
	}
}
