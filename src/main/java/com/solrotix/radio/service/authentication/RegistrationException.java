package com.solrotix.radio.service.authentication;

/**
 * A refused registration; mMessageResource is the string shown to the user.
 */
public class RegistrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public int mMessageResource;

	public RegistrationException(int messageResource) {
		mMessageResource = messageResource;
	}
}
