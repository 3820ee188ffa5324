/*
 * java.net Authenticator that answers every authentication request with the username and password
 * fixed at construction. The password must be non-null, because toCharArray runs on each request.
 */
package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class CredentialsAuthenticator extends Authenticator {
	private final String username;
	private final String password;
	public CredentialsAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password.toCharArray());
	}
}
