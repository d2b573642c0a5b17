/*
 * Stand-in for the SMS billing service. The game sold its content by SMS; there is no SMS here
 * (MicroEmulator has no WMA) and the billing is not rebuilt, so this sends nothing and always
 * answers unpaid.
 */
package unnamed;

import midlet.AFantasyMidlet;

public final class SmsSender {
	public boolean done;
	public boolean success;

	public SmsSender(AFantasyMidlet midlet) {
	}

	/**
	 * Sends nothing: the answer is always "not paid".
	 */
	public final void sendSmsAsync() {
		success = false;
		done = true;
	}
}
