package almerix.lib.delivery.api;

/**
 * SSL settings: PEM certificate and private key files for a server, a trust store for a client,
 * or a self signed certificate made at start.
 */
public class SslConfig {

	private String certificate;
	private String privateKey;
	private String trustStore;
	private String trustStorePassword;
	private boolean enableSelfSignedCert;

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public boolean isEnableSelfSignedCert() {
		return enableSelfSignedCert;
	}

	public void setEnableSelfSignedCert(boolean enableSelfSignedCert) {
		this.enableSelfSignedCert = enableSelfSignedCert;
	}
}
