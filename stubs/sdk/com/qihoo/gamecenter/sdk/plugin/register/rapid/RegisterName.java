package com.qihoo.gamecenter.sdk.plugin.register.rapid;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * Stand-in for the Qihoo game-center SDK's quick-register screen: it holds the protocol view, the
 * web view that shows a page of HTML (the user agreement) when asked.
 */
public class RegisterName {
	public static class ProtocolView extends WebView {
		public ProtocolView(Context context) {
			super(context);
		}

		/** Shows the page html under the name key (kept as the view's tag). */
		public void show(String key, String html) {
			setTag(key);
			loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			setVisibility(View.VISIBLE);
		}
	}

	private final ProtocolView protocolView;

	/** protocolView may be null: the screen then has none. */
	public RegisterName(ProtocolView _protocolView) {
		protocolView = _protocolView;
	}

	public static ProtocolView getProtocolView(RegisterName registerName) {
		return registerName.protocolView;
	}
}
