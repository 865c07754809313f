package fr.jalbenex.vitale.model;

import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The CPS card as the readers' library reads it.
 */
@Data
@Builder
public class CardCpsInfo {

	private String codeCivilite;
	private String libelleCivilite;
	private String nomPatronymique;
	private List<EtatCarte> etatsCarte;
	private String finValidite;
	private TypeCarte typeCarte;
	private Integer nbCodeIncorrect;

	/**
	 * Flags of the card's state.
	 */
	public enum EtatCarte {
		/** The PIN must be given before the card is used. */
		CPS_CODE_INACTIF(0x01),
		CPS_CODE_BLOQUE(0x02);

		private final int flag;

		EtatCarte(int flag) {
			this.flag = flag;
		}

		/**
		 * The state is read as bit flags. For example, 3 gives both states, 0 an empty list, and
		 * bits above 0x02 are ignored.
		 */
		public static List<EtatCarte> getEtats(int etat) {
			return Stream.of(values()).filter(e -> (etat & e.flag) != 0).collect(Collectors.toList());
		}
	}

	public enum TypeCarte {
		CPS("00"),
		CPF("01"),
		CPE("02"),
		CPA("03");

		/**
		 * Two-character codes compared with equals, so "0" does not match "00".
		 */
		private final String code;

		TypeCarte(String code) {
			this.code = code;
		}
	}

	/**
	 * @return the type of this code, or null for an unknown one
	 */
	public static TypeCarte getTypeCarte(String code) {
		// A null or unknown code gives null.
		return Stream.of(TypeCarte.values()).filter(type -> type.code.equals(code)).findFirst().orElse(null);
	}
}
