/*
 * A reader's name and type, as the readers' library lists them.
 */
package fr.jalbenex.vitale.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CardReaderInfo {

	private String name;
	private ReaderType readerType;
}
