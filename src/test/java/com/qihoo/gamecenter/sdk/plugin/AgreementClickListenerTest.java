/*
 * Checks that a click through AgreementClickListener tags RegisterName's protocol view and loads
 * the user service agreement HTML into it, and that a RegisterName with no protocol view still
 * takes the click.
 */
package com.qihoo.gamecenter.sdk.plugin;

import android.app.Activity;
import android.widget.Button;

import java.util.regex.Pattern;

import com.qihoo.gamecenter.sdk.plugin.register.rapid.RegisterName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgreementClickListenerTest {
	@Test
	public void aClickShowsTheAgreementInTheProtocolViewIfThereIsOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RegisterName.ProtocolView protocolView = new RegisterName.ProtocolView(activity);
		Button agreement = new Button(activity);
		agreement.setOnClickListener(new AgreementClickListener(new RegisterName(protocolView)));
		agreement.performClick();
		assertEquals("to_view_protocal", protocolView.getTag());
		String html = shadowOf(protocolView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<html") && html.contains("《用户服务协议》") && html.endsWith("</body></html>"));
		// Matches a tag name joined straight onto one of these attributes with no space between
		// them.
		assertFalse("a tag name runs into its attribute", Pattern.compile("<[a-zA-Z]+(style|class|lang|href|name)=").matcher(html).find());

		agreement.setOnClickListener(new AgreementClickListener(new RegisterName(null)));
		// With a null protocol view the click is still handled and throws nothing.
		assertTrue(agreement.performClick());
	}
}
