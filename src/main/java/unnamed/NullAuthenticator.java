package unnamed;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

//
//  Supplies no credentials
//
public class NullAuthenticator extends Authenticator {
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Returns an object with null user name and password, not null itself.
		return new PasswordAuthentication(null,null);
	}
}
