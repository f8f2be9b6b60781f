/*
 * Shows a full-screen UserRegistView with a right-aligned back button over its top edge; the
 * button finishes the activity. The widgets are built in onCreate and set up on a background
 * thread. A Handler post then adds them to the layout and sets the content view on the thread that
 * created the Handler. Result code 999 is set at once in onCreate, without waiting for that
 * thread.
 */
package com.welrevia.android.bestshot.lite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.view.loginview.UserRegistView;

public class UserRegistWebActivity extends Activity {

	private Activity mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		final Button button = new Button(this);
		final LinearLayout linear = new LinearLayout(this);
		final UserRegistView view = new UserRegistView(this);
		final FrameLayout layout = new FrameLayout(this);
		// This Handler is created in onCreate, so it is tied to the main thread's looper, and the
		// posted Runnable runs where views may be attached.
		final Handler handler = new Handler();
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				button.setText(Resource.getString(mContext, "back"));
				button.setTextSize(16);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mContext.finish();
					}
				});
				
				linear.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				linear.setGravity(Gravity.RIGHT);
				linear.addView(button);
				
				layout.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The button row is added after the registration view, so it is drawn on
						// top of it.
						layout.addView(view);
						layout.addView(linear);
						setContentView(layout);
					}
				});
			}
		});
		th.start();
		
		setResult(999);
	}

}
