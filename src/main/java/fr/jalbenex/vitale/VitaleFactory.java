package fr.jalbenex.vitale;

import fr.jalbenex.vitale.internal.SystemUtils;
import fr.jalbenex.vitale.model.InformationAPI;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds and initialises the reader facade in one call; the library is loaded while the facade
 * initialises, and a missing library stops it there.
 */
public class VitaleFactory {

	/**
	 * Resolves the paths (a blank library path gives the system's default library, a blank crypto
	 * path the default CPS module), creates the facade and initialises it. needUpdateConfig tells
	 * whether a resolved path differs from the one given, so that it can be saved.
	 *
	 * @throws VitaleException when the library or its files are missing
	 */
	public static VitaleRunningContext createWithContext(final String libFilePath, final String iniFilePath,
			final String cryptoFilePath, final DialogProvider dialogProvider) {
		VitaleRunningContext context = VitaleRunningContext.builder()
				.libFilePath(StringUtils.isBlank(libFilePath) ? SystemUtils.getLibPath() : libFilePath)
				.iniFilePath(iniFilePath)
				.cryptoFilePath(fr.solmedex.cps.internal.SystemUtils.getLibPath(cryptoFilePath))
				.build();
		// Only the library and crypto paths are compared, and iniFilePath is passed through. A
		// blank libFilePath, such as "", always differs from the resolved SystemUtils.getLibPath()
		// value, so the flag is set.
		context.setNeedUpdateConfig(!Objects.equals(libFilePath, context.getLibFilePath())
				|| !Objects.equals(cryptoFilePath, context.getCryptoFilePath()));

		VitaleFacadeImpl facade = new VitaleFacadeImpl(dialogProvider);
		// If init throws, no context is returned and the facade is never stored.
		context.setInformationAPI(facade.init(context));
		context.setVitaleFacade(facade);
		return context;
	}

	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	@Builder
	public static class VitaleRunningContext {

		private String libFilePath;
		private String iniFilePath;
		private String cryptoFilePath;
		private boolean needUpdateConfig;
		private InformationAPI informationAPI;
		private VitaleFacade vitaleFacade;
	}
}
