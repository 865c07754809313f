package fr.jalbenex.vitale.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class FabriqueAccesApiLec {

	/**
	 * The access is made before the library path is known: each call goes to the library that
	 * SystemUtils.declarationInstance() has loaded by then.
	 *
	 * @param version version of the access, 1 being the only one
	 */
	public static IApiLec getAccesApiLec(int version) {
		// The instance is fetched on every call, so a call made before declarationInstance()
		// throws VitaleException, and after a reload calls go to the new library.
		return (IApiLec) Proxy.newProxyInstance(IApiLec.class.getClassLoader(), new Class<?>[]{IApiLec.class},
				(proxy, method, args) -> {
					try {
						return method.invoke(SystemUtils.getInstance(), args);
					} catch (InvocationTargetException ex) {
						// Callers see the library's own exception rather than
						// InvocationTargetException.
						throw ex.getCause();
					}
				});
	}
}
