/*
 * Gives access to a card's private keys and certificates through the JDK SunPKCS11 provider. init
 * writes a temporary PKCS#11 configuration naming the module library and slot, then builds and
 * registers a provider from it. It then opens the PKCS11 keystore with the PIN and copies each key
 * entry's private key, certificate and chain into maps. Each entry is filed under every
 * IgcSanteAlias whose label occurs in the entry's alias. The getters only read those maps, so they
 * return null before init or for an alias that no entry matched. close unregisters the provider by
 * name.
 */
package fr.solmedex.cps.internal;

import fr.solmedex.cps.CpsException;
import fr.solmedex.cps.IgcSanteAlias;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class SunCpsFacade {

	private static final String SUN_PKCS11CPS_PROVIDER = "SunPKCS11-CPS";
	private static final String PKCS11_KEYSTORE = "PKCS11";

	private Logger log = LoggerFactory.getLogger(SunCpsFacade.class);

	private final String module;

	/**
	 * The three maps are filled together per matched alias, so a later keystore entry matching the
	 * same enum value replaces the earlier key, certificate and chain.
	 */
	private Map<IgcSanteAlias, X509Certificate> certificates = new EnumMap<>(IgcSanteAlias.class);
	private Map<IgcSanteAlias, X509Certificate[]> certificationChains = new EnumMap<>(IgcSanteAlias.class);
	private Map<IgcSanteAlias, PrivateKey> privateKeys = new EnumMap<>(IgcSanteAlias.class);

	private Provider securityProvider;
	private KeyStore keystore;

	public SunCpsFacade(String module) {
		this.module = module;
	}

	/**
	 * SunPKCS11 names a configured provider "SunPKCS11-" followed by the config's name, which here
	 * is "CPS". The keystore and maps are left as they are.
	 */
	public void close() {
		Security.removeProvider(SUN_PKCS11CPS_PROVIDER);
	}

	public void init(Long slotId, char[] pin) {
		try {
			_initSecurityProvider(slotId);

			// loading keystore
			log.debug("Loading CPS KeyStore...");
			keystore = KeyStore.getInstance(PKCS11_KEYSTORE);
			// With a PKCS11 keystore there is no stream to read: the token itself is the store,
			// and the PIN logs in to it.
			keystore.load(null, pin);

			// get all key from keystore using alias to store it in map
			log.debug("Looking for alias");
			if (keystore != null) {
				Enumeration<String> e = keystore.aliases();
				while (e.hasMoreElements()) {
					String alias = e.nextElement();
					log.debug("Alias : " + alias);
					for (IgcSanteAlias cpsAlias : IgcSanteAlias.values()) {
						if (keystore.isKeyEntry(alias)
								&& alias.contains(cpsAlias.getLabel())) {
							log.debug("Get private key using alias : " + alias);
							privateKeys.put(cpsAlias, (PrivateKey) keystore.getKey(alias, pin));
							certificates.put(cpsAlias, (X509Certificate) keystore.getCertificate(alias));
							certificationChains.put(cpsAlias, (X509Certificate[]) keystore.getCertificateChain(alias));
						}
					}

				}
			}
		} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			throw new CpsException("An exception occured while initializing CPSCard", e);
		}
	}

	public X509Certificate getCertificate(IgcSanteAlias alias) {
		return certificates.get(alias);
	}

	public X509Certificate[] getCertificationChain(IgcSanteAlias alias) {
		return certificationChains.get(alias);
	}

	public PrivateKey getPrivateKey(IgcSanteAlias alias) {
		return privateKeys.get(alias);
	}

	public KeyStore getKeyStore() {
		return keystore;
	}

	private void _initSecurityProvider(Long slotId) throws CpsException {
		try {

			// This is the unconfigured base provider, and it shadows the field of the same name.
			// configure returns a new provider bound to the config file.
			Provider securityProvider = Security.getProvider("SunPKCS11");
			// create the PKCS11 config file
			File tempFile = File.createTempFile(SUN_PKCS11CPS_PROVIDER, ".sec");
			OutputStream out = new FileOutputStream(tempFile);

			StringBuilder cardConfig = new StringBuilder();
			cardConfig.append("name = CPS\n");
			cardConfig.append("library = " + module + "\n");
			cardConfig.append("slot = " + slotId + "\n");
			// These four hash-and-RSA mechanisms are disabled, so the card provider does not offer
			// them.
			cardConfig.append("disabledMechanisms = {\n" +
					"CKM_SHA224_RSA_PKCS \n" +
					"CKM_SHA256_RSA_PKCS \n" +
					"CKM_SHA384_RSA_PKCS \n" +
					"CKM_SHA512_RSA_PKCS \n}\n");

			out.write(cardConfig.toString().getBytes());
			out.close();

			log.info("Loading Sun PKCS11 security provider..." + cardConfig.toString());
			securityProvider = securityProvider.configure(tempFile.getAbsolutePath());
			// configure has read the file, which is no longer needed.
			tempFile.delete();
			// Security.addProvider does nothing and returns -1 if a provider with the same name is
			// already installed, so a repeated init without close keeps the earlier provider.
			Security.addProvider(securityProvider);
		} catch (ProviderException | IOException e) {
			throw new CpsException("Erreur d'initialisation CPS.", e);
		}

	}
}
