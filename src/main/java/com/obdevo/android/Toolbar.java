/*
 * Drives the native bar under the app page: a row of segment radio buttons filled from name lists,
 * a camera button that starts the device camera app and later uploads the photo, and a rotation
 * lock. The constructor looks up the camera and lock buttons in the activity's layout and wires
 * their clicks, so the layout must already be set when it runs. The orientation is tracked through
 * onConfigurationChanged until the lock freezes it. startCamera has the camera write to a fixed
 * photo file, which upload later reads and posts.
 */
package com.obdevo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * The native toolbar below the app page: segment buttons, camera and rotation lock.
 */
public class Toolbar {
	
	/** Request code of the camera app's result, read by ObdeVoActivity.onActivityResult */
	static final int CAMERA_REQUEST = 212091690;
	
	/** The containing activity */
	private final Activity act;
	
	/**
	 * Kept as given; setShowCamera ANDs it in, so the camera button can never be shown on a device
	 * without a camera.
	 */
	private final boolean hasCamera;
	
	private final ImageButton camera;
	
	private final ImageButton lockrotate;
	
	/** The present screen orientation, as Configuration.orientation */
	private int orientation;
	
	/**
	 * Toggled by the lock button; while true, onConfigurationChanged leaves orientation alone, so
	 * rotations made while locked are not recorded.
	 */
	private boolean locked = false;
	
	/**
	 * Create the toolbar of the given Activity.
	 * 
	 * @param act The Activity holding the toolbar views
	 * @param hasCamera True if and only if the device has a camera
	 */
	public Toolbar(Activity act, boolean hasCamera) {
		this.act = act;
		this.hasCamera = hasCamera;
		// Seeds the orientation from the present configuration, so locking before any rotation
		// holds the starting one.
		orientation = act.getResources().getConfiguration().orientation;
		camera = (ImageButton) act.findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theView) {
				startCamera();
			}
		});
		lockrotate = (ImageButton) act.findViewById(R.id.lockrotate);
		lockrotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View theView) {
				// Each click flips the lock, swaps the icon and either pins the activity to the
				// tracked orientation or hands the choice back to the system; in landscape the
				// first click requests SCREEN_ORIENTATION_LANDSCAPE and the second
				// SCREEN_ORIENTATION_UNSPECIFIED.
				locked = !locked;
				lockrotate.setImageResource(locked ? R.drawable.rotatelockon : R.drawable.rotatelockoff);
				act.setRequestedOrientation(locked ? getLockOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
	}
	
	private int getLockOrientation() {
		// Any value other than landscape, such as undefined, locks to portrait.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	/** The file the camera app writes the photo to */
	private File getPhotoFile() {
		// The same name in the app's external files directory each time, so every photo replaces
		// the last and upload sends the most recent one.
		return new File(act.getExternalFilesDir(null), "photo.jpg");
	}
	
	public boolean hasCamera() {
		return hasCamera;
	}
	
	/**
	 * Follow the screen orientation while the rotation is not locked.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (!locked) {
			orientation = newConfig.orientation;
		}
	}
	
	public void setShowCamera(boolean show) {
		camera.setVisibility(show && hasCamera ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Start the camera app for a full-size photo in the photo file.
	 */
	public void startCamera() {
		// Resets the button from any earlier upload icon before the new shot.
		camera.setImageResource(R.drawable.camera);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full-size picture to the photo file; the outcome comes back
		// under CAMERA_REQUEST.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
		act.startActivityForResult(intent, CAMERA_REQUEST);
	}
	
	/**
	 * Shows an upload stage as both the button icon and a short toast.
	 */
	private void showUpload(int drawable, int message) {
		camera.setImageResource(drawable);
		Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * POST the photo, Base64-encoded as the form field "photo", with the page's cookies.
	 * 
	 * @param view The app's WebView
	 * @param url The address to post to
	 */
	public void upload(WebView view, String url) {
		final File file = getPhotoFile();
		new JsonRequestTask(url) {
			@Override
			protected void onPreExecute() {
				showUpload(R.drawable.uploading, R.string.uploadOngoing);
			}
			
			@Override
			protected JSONObject doInBackground(String... args) {
				// The buffer is sized from the file's length; a missing file gives length 0 and
				// then FileInputStream throws, so the task yields null and the failure icon
				// appears.
				byte[] photo = new byte[(int) file.length()];
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					// readFully fills the whole buffer or throws, so a partly read photo is never
					// sent.
					in.readFully(photo);
					in.close();
				} catch (Exception e) {
					Log.e("ObdeVo", "upload: " + e.getMessage());
					return null;
				}
				// Passed on as one key and value, which the request sends as the form field photo;
				// NO_WRAP keeps the Base64 on a single line.
				return super.doInBackground("photo", Base64.encodeToString(photo, Base64.NO_WRAP));
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				// A null result covers both the read failure above and a failed request, such as
				// an error status or a reply that is not JSON.
				if (result != null) {
					showUpload(R.drawable.uploaded, R.string.uploadSuccess);
				} else {
					showUpload(R.drawable.uploadfail, R.string.uploadFailed);
				}
			}
		}.execute();
	}
	
	/**
	 * A tab is opened (null: the menu): hide and uncheck the previous
	 * tab's segments until the page sends its own.
	 */
	public void updateToolbar(String tab) {
		// Unchecks first so no hidden button stays selected when the next tab's segments are
		// shown.
		RadioGroup segments = (RadioGroup) act.findViewById(R.id.segments);
		segments.clearCheck();
		for (int ii = 0; ii < segments.getChildCount(); ++ii) {
			segments.getChildAt(ii).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show one segment button per entry, its text and tag, and the toolbar.
	 */
	public void updateToolbar(String[] names) {
		ViewGroup segments = (ViewGroup) act.findViewById(R.id.segments);
		// The last index picks the backgrounds: a single name gets radio; otherwise the first gets
		// radioleft, the last radioright and those between radiocenter. With {a, b}, a gets
		// radioleft and b radioright.
		int last = names.length - 1;
		for (int ii = 0; ii < segments.getChildCount(); ++ii) {
			RadioButton button = (RadioButton) segments.getChildAt(ii);
			// Names beyond the number of buttons are dropped and buttons beyond the names are
			// hidden; an empty array hides every button yet still shows the toolbar.
			if (ii < names.length) {
				button.setText(names[ii]);
				button.setTag(names[ii]);
				button.setBackgroundResource(last == 0 ? R.drawable.radio : ii == 0 ? R.drawable.radioleft : ii == last ? R.drawable.radioright : R.drawable.radiocenter);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
		act.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
	}
}
