package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

//
//  Supplies no credentials
//
public class NullAuthenticator extends Authenticator {
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// null asks for no credentials, so the server's refusal stands.
		return null;
	}
}
