package fr.jalbenex.vitale.model;

import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a reading: its status, its error, the readers and what the cards gave.
 */
@Data
@Builder
public class Acknowledge {

	private Status status;
	private Error error;
	private List<CardReaderInfo> cardReaders;
	private CardCpsInfo cardCps;
	private CardVitaleInfo cardVitale;
	private Integer beneficiaireSelected;
	@Builder.Default
	private List<CodeErreur> codeWarnings = new ArrayList<>();

	public enum Status {
		OK,
		KO
	}

	@Data
	@Builder
	public static class Error {
		private String message;
		/**
		 * The stack trace of the failure, carried as it is.
		 */
		private StackTraceElement[] trace;
		private CodeErreur codeErreur;
	}
}
