/*
 * Shows a loading dialog whose layout holds a message text and an image with a frame animation as
 * its background. The constructor schedules a one-shot task on a Timer 100 ms later; the task
 * cancels the timer and starts the animation. showProgress builds the dialog, sets the message,
 * cancelability and cancel listener, and shows it.
 */
package com.valtalio.SmartDots.libraries;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalio.SmartDots.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog
{
	private TextView			titleView;
	private ImageView			loaderImage;
	private Timer				animationTimer;

	/**
	 * Task responsible for starting the animation
	 */

	private class FrameAnimator extends TimerTask
	{
		FrameAnimator()
		{
		}

		@Override
		public void run()
		{
			// Cancelling here ends the timer once this single task is done; run executes on the
			// timer's own thread.
			animationTimer.cancel();
			// Get the background, which has been compiled to an
			// AnimationDrawable object.

			AnimationDrawable frameAnimation = (AnimationDrawable) loaderImage
					.getBackground();

			// Start the animation

			frameAnimation.start();
		}
	}

	public LoadingDialog(Context context)
	{
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_progress_dialog);

		titleView = (TextView) findViewById(R.id.title);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		loaderImage = (ImageView) findViewById(R.id.loader_img);
		// FrameAnimator later casts this background to AnimationDrawable, so the resource must be
		// a frame animation.
		loaderImage.setBackgroundResource(R.anim.loader_anim);

		// create the animation task

		FrameAnimator animationRoutine = new FrameAnimator();

		// start the animation

		animationTimer = new Timer(false);
		// Fires once after 100 ms.
		animationTimer.schedule(animationRoutine, 100L);
	}

	public void setMessage(CharSequence message)
	{
		titleView.setText(message);
	}

	public static LoadingDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable)
	{
		// Delegates with no cancel listener.
		return showProgress(context, title, message, indeterminate, cancelable,
				null);
	}

	public static LoadingDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		LoadingDialog dialog = new LoadingDialog(context);

		dialog.titleView.setText(message);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

		try
		{
			// Any exception from show is swallowed, so the caller still gets the dialog even if it
			// never appeared.
			dialog.show();
		}
		catch (Exception e)
		{
		}

		return dialog;
	}
}
