/*
 * A CertStore service that creates an LDAP CertStore from the given parameters on the first lookup
 * and passes certificate and CRL queries to it. Any failure drops the store and returns an empty
 * collection, so the next query tries to create it again.
 */
package com.zaldavex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.util.Collection;
import java.util.Collections;

public class ZaldavexCertStoreSpi extends CertStoreSpi {
	private CertStoreParameters params;
	private CertStore certStore;
	
	public ZaldavexCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		this.params = params;
	}

	public Collection engineGetCertificates(CertSelector certSelector) {
		try {
			ensureStore();
			return certStore.getCertificates(certSelector);
		} catch (Exception e) {
			certStore = null;
			return Collections.emptyList();
		}
	}

	public Collection engineGetCRLs(CRLSelector crlSelector) {
		try {			
			ensureStore();
			return certStore.getCRLs(crlSelector);
		} catch (Exception e) {
			certStore = null;
			return Collections.emptyList();
		}
	}
	
	/**
	 * Synchronized so that first lookups running at the same time create only one store.
	 */
	private synchronized void ensureStore() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		if(certStore == null)
			certStore = CertStore.getInstance("LDAP", params);
	}
}
