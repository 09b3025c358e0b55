/*
 * Registers a provider named HELM that maps the CertStore type HELM to ZaldavexCertStoreSpi.
 */
package com.zaldavex.provider;

import java.security.Provider;

public final class ZaldavexProvider extends Provider {
	public ZaldavexProvider() {
		super("HELM",
				1.0,
				"Zaldavex service provider.");		
	
		put("CertStore.HELM", "com.zaldavex.provider.ZaldavexCertStoreSpi");		
	}
}
