/*
 * Shows the picture passed in the launching intent together with the shared DefaultMedia.postMsg
 * text, then posts both when the post button is pressed. It sends them through the object
 * KakaoManager.getKakao returns. A success and an error are both wrapped in a PostCallback and
 * stored with KakaoManager.setPostCallback, and the screen then finishes. The outcome therefore
 * travels back through KakaoManager's shared state, not through an activity result.
 */
package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.daldavel.thirdblade.qihu360.freefull.cmccmm.cn.android.common.R;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import org.json.JSONObject;

/**
 * The post-story screen KakaoManager.postStory opens: shows the picture and the message, posts
 * them when the post button is pressed, hands the outcome to KakaoManager and finishes.
 * KakaoManager reports it when the game's activity resumes.
 */
public class ThirdPartyPostStoryActivity extends Activity {
	private Bitmap postImage = null;
	private Button postButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_post_story_activity);

		// Kept in a field because postStory later sends this same bitmap along with the message.
		postImage = getIntent().getParcelableExtra(Kakao.EXTRA_IMAGE);
		// When postMsg is null or empty, the title keeps the text the layout gives it.
		if (!TextUtils.isEmpty(DefaultMedia.postMsg))
			((TextView) findViewById(R.id.base_post_story_activity_tv_title)).setText(DefaultMedia.postMsg);
		((ImageView) findViewById(R.id.base_post_story_activity_iv_thumbnail)).setImageBitmap(postImage);

		postButton = (Button) findViewById(R.id.base_post_story_activity_btn_post);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postStory();
			}
		});
	}

	private void postStory() {
		DefaultMedia.LogI("postStory : " + DefaultMedia.postMsg);
		// Disabling the button before the request is sent stops a second press from starting
		// another post while the first is still waiting for its answer.
		postButton.setEnabled(false);
		postButton.setText(R.string.story_uploading);

		// Both handlers finish the screen only after the outcome is stored, so the result is
		// already set when the game's activity comes back to the front.
		KakaoManager.getKakao().postStory(new KakaoResponseHandler(this) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				KakaoManager.setPostCallback(new SocialMediaCallback.PostCallback(true, httpStatus, kakaoStatus, result));
				finish();
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				KakaoManager.setPostCallback(new SocialMediaCallback.PostCallback(false, httpStatus, kakaoStatus, result));
				finish();
			}
		}, DefaultMedia.postMsg, postImage);
	}
}
