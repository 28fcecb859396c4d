package com.solrotix.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotix.radio.ServerTestCase;
import com.solrotix.radio.service.authentication.AuthenticationService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class AuthenticationServiceTest extends ServerTestCase {

	@Test
	public void registerThenLogIn() throws Exception {
		AuthenticationService auth = AuthenticationService.getInstance(RuntimeEnvironment.getApplication());
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("username", "smoke");
		form.put("password", "pw");
		form.put("firstname", "Sam");
		assertTrue(auth.register(form));
		assertTrue(auth.isLoggedIn());
		assertEquals("Sam", auth.getFirstName());
		auth.logout();
		assertFalse(auth.isLoggedIn());
		form.put("password", "wrong");
		assertFalse(auth.authenticate(form));
		form.put("password", "pw");
		assertTrue(auth.authenticate(form));
	}
}
