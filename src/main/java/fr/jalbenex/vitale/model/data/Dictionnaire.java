/*
 * Codes of the library's label tables, which VitalePopulator passes to the dictionary lookup.
 */
package fr.jalbenex.vitale.model.data;

public class Dictionnaire {

	/**
	 * The library's tables of labels.
	 */
	public enum Table {
		TABLE_CIVILITE(1),
		TABLE_QUALITE(2),
		TABLE_DROIT(3);

		private final int code;

		Table(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
