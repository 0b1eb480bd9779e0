/*
 * Fills every field of the registration form, with matching email and password pairs, and presses
 * go. It then follows the activity that go starts and checks that ESellerRate loads an https page
 * into its WebView, with the app's HelloWebViewClient set.
 */
package com.android.BlackMarketApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends MarketTestCase {

	@Test
	public void goPostsTheFormThenOpensESellerRate() throws Exception {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		((EditText) register.findViewById(R.id.Username)).setText("zoe");
		((EditText) register.findViewById(R.id.Email_Address)).setText("zoe@example.com");
		((EditText) register.findViewById(R.id.Email_Address_verify)).setText("zoe@example.com");
		((EditText) register.findViewById(R.id.password)).setText("secret");
		((EditText) register.findViewById(R.id.password_verify)).setText("secret");
		register.findViewById(R.id.go).performClick();

		// Only the started intent is checked here, not what was posted; a null intent would fail
		// the test at getComponent.
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(ESellerRate.class.getName(), next.getComponent().getClassName());
		ESellerRate page = Robolectric.buildActivity(ESellerRate.class, next).setup().get();
		WebView webview = (WebView) page.findViewById(R.id.webview);
		assertTrue(shadowOf(webview).getLastLoadedUrl().startsWith("https://"));
		// links stay in the page
		assertTrue(shadowOf(webview).getWebViewClient() instanceof HelloWebViewClient);
	}
}
