/*
 * Callback that receives the TokenInfo from an access-token request.
 */
package com.daldavel.module.qihoo;

public interface TokenInfoListener {
	void onGotTokenInfo(TokenInfo tokenInfo);
}
