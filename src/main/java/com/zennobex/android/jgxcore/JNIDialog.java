/*
 * Runs modal dialogs, a progress dialog, image picking, camera capture and a bottom text-input bar
 * for a caller that waits for the answer. alert, prompt, getText, getPassword and login store
 * their inputs in fields, post a dialog id to mDialogHandler, then block on mLocker. They resume
 * when a button, a dismiss listener, onPause or onResume calls notifyAll, and read the answer from
 * mReturnCode and the text fields. mDialogHandler shows modal ids through the activity's managed
 * dialogs, so onCreateDialog builds each dialog once and onPrepareDialog refills its reused views
 * on every showing. Picked or captured images come back through onActivityResult, which
 * downsamples them into a JPEG in the temp directory before calling onOpenOrTakeDone.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JNIDialog {
	/**
	 * Receives a dialog id in msg.what; it is created on the constructing thread, so that thread's
	 * looper runs every dialog request.
	 */
	public Handler mDialogHandler;
	private final int DIALOG_NONE = 0;
	/**
	 * DIALOG_FIRST and DIALOG_LAST bound the ids that onPause and onResume treat as a shown modal
	 * dialog; DIALOG_WEBDIALOG lies outside that range, so a pause never dismisses it.
	 */
	private final int DIALOG_FIRST = 1;
	private final int DIALOG_ALERT = 1;
	private final int DIALOG_PROMPT = 2;
	private final int DIALOG_TEXT = 3;
	private final int DIALOG_PASSWORD = 4;
	private final int DIALOG_OPENFILE = 5;
	private final int DIALOG_CAMERA = 6;
	private final int DIALOG_LOGIN = 7;
	private final int DIALOG_LAST = 7;
	private final int DIALOG_WEBDIALOG = 100;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int ACTION_OPENFILE = 1;
	private final int ACTION_TAKEPHOTO = 2;

	private JNIApp mMainApp = null;
	/**
	 * Id of the dialog currently requested, or DIALOG_NONE once the waiting caller has returned.
	 */
	private int mDialogID;
	
	/**
	 * Monitor that blocking callers wait on and that every button, dismiss listener and lifecycle
	 * hook notifies.
	 */
	public Object mLocker = new Object();
	public Boolean mShowDialog;
	/**
	 * 1 when the user pressed the positive button, 0 for cancel, dismissal or a forced close from
	 * onPause or onResume.
	 */
	private int mReturnCode;
	
	private String mTitle;
	private String mText;
	private int mMaxValue;
	/**
	 * mUIDText and mPWDText are only used as hints on the login fields, while mUID and mPWD hold
	 * the field values in and out.
	 */
	private String mUIDText;
	private String mPWDText;
	private String mUID;
	private String mPWD;
	/**
	 * Target file handed to the camera app; onActivityResult reads it back and deletes it after
	 * copying.
	 */
	private File mTakenPhoto;

	private LinearLayout mAlertLayout;
	private TextView mAlertText;
	private LinearLayout mPromptLayout;
	private TextView mPromptText;
	private LinearLayout mTextLayout;
	private TextView mTextTitle;
	private EditText mTextEdit;
	private LinearLayout mPasswordLayout;
	private TextView mPasswordTitle;
	private EditText mPasswordEdit;
	private LinearLayout mLoginLayout;
	private TextView mLoginTitle;
	private EditText mLoginUIDEdit;
	private EditText mLoginPWDEdit;

	private ProgressDialog mProgress;
	
	private LinearLayout mLineInputLayout;
	private EditText mLineInputEditText;
	private Button mLineInputButton1;
	private Button mLineInputButton2;
	private String mLineInputText;
	private String mLineInputButton1Text;
	private String mLineInputButton2Text;
	
	public Handler mLineInputHandler;

	/**
	 * The activity and mGameFrame are dereferenced here, so they must exist before construction.
	 * Every view is built once and reused by all later showings of its dialog.
	 */
	public JNIDialog(JNIApp app) {
		mMainApp = app;
		mDialogID = DIALOG_NONE;
		mShowDialog = false;
		mReturnCode = 0;
		mTitle = null;
		mText = null;
		mMaxValue = 0;
		mUIDText = "";
		mPWDText = "";
		mUID = "";
		mPWD = "";
		mTakenPhoto = null;
		mAlertLayout = null;
		mAlertText = null;
		mPromptLayout = null;
		mPromptText = null;
		mTextLayout = null;
		mTextTitle = null;
		mTextEdit = null;
		mPasswordLayout = null;
		mPasswordTitle = null;
		mPasswordEdit = null;
		mLoginLayout = null;
		mLoginTitle = null;
		mLoginUIDEdit = null;
		mLoginPWDEdit = null;
		mProgress = null;

		mLineInputLayout = null;
		mLineInputEditText = null;
		mLineInputButton1 = null;
		mLineInputButton2 = null;
		mLineInputText = "";
		mLineInputButton1Text = "";
		mLineInputButton2Text = "";

		mDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mDialogID = msg.what;
				// Ids 1, 2, 3, 4 and 7 go to showDialog; ids 5 and 6 launch another activity whose
				// result arrives in onActivityResult; 100 opens a web page from msg.obj; any other
				// id is ignored.
				switch (mDialogID) {
				case DIALOG_ALERT:
				case DIALOG_PROMPT:
				case DIALOG_TEXT:
				case DIALOG_PASSWORD:
				case DIALOG_LOGIN:
					// Reset here and not only in onCreateDialog, because the activity calls
					// onCreateDialog just once per id, so a second showing would otherwise start
					// with the previous answer.
					mReturnCode = 0;
					mMainApp.mMainActivity.showDialog(mDialogID);
					break;
				case DIALOG_OPENFILE:
					Intent openFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
					openFileIntent.setType("image/*");
					mMainApp.mMainActivity.startActivityForResult(openFileIntent,
							ACTION_OPENFILE);
					break;
				case DIALOG_CAMERA:
					Intent cameraIntent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// Named by the current time in milliseconds, e.g. 1234567.jpg, so consecutive
					// captures do not overwrite each other before they are processed.
					mTakenPhoto = new File(mMainApp.mFileLoader.mTempDir,
							String.format("%d.jpg", System.currentTimeMillis()));
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mTakenPhoto));
					mMainApp.mMainActivity.startActivityForResult(cameraIntent,
							ACTION_TAKEPHOTO);
					break;
				case DIALOG_WEBDIALOG:
					// The label comes from the app property "Loading" and falls back to a fixed
					// English string when the property is absent.
					String loading = mMainApp.getProperty("Loading");
					if (null == loading)
						loading = "Loading...";
					new WebDialog(mMainApp.mMainActivity, msg.obj.toString(),
							loading).show();
					break;
				}
			}
		};

		mAlertLayout = new LinearLayout(mMainApp.mMainActivity);
		mAlertLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mAlertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mAlertLayout.setPadding(20, 20, 20, 20);

		mAlertText = new TextView(mMainApp.mMainActivity);
		mAlertText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mAlertLayout.addView(mAlertText);

		mPromptLayout = new LinearLayout(mMainApp.mMainActivity);
		mPromptLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mPromptLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mPromptLayout.setPadding(20, 20, 20, 20);

		mPromptText = new TextView(mMainApp.mMainActivity);
		mPromptText.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPromptLayout.addView(mPromptText);

		mTextLayout = new LinearLayout(mMainApp.mMainActivity);
		mTextLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextLayout.setOrientation(LinearLayout.VERTICAL);
		mTextLayout.setPadding(20, 20, 20, 20);

		mTextTitle = new TextView(mMainApp.mMainActivity);
		mTextTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mTextLayout.addView(mTextTitle);

		mTextEdit = new EditText(mMainApp.mMainActivity);
		mTextEdit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		// Keeps the text on one line that scrolls sideways instead of wrapping.
		mTextEdit.setHorizontallyScrolling(true);
		mTextLayout.addView(mTextEdit);

		mPasswordLayout = new LinearLayout(mMainApp.mMainActivity);
		mPasswordLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mPasswordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mPasswordLayout.setOrientation(LinearLayout.VERTICAL);
		mPasswordLayout.setPadding(20, 20, 20, 20);

		mPasswordTitle = new TextView(mMainApp.mMainActivity);
		mPasswordTitle.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mPasswordLayout.addView(mPasswordTitle);

		mPasswordEdit = new EditText(mMainApp.mMainActivity);
		mPasswordEdit.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Masks the typed characters; mLoginPWDEdit below uses the same transformation.
		mPasswordEdit
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		mPasswordLayout.addView(mPasswordEdit);

		mLoginLayout = new LinearLayout(mMainApp.mMainActivity);
		mLoginLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		mLoginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.setOrientation(LinearLayout.VERTICAL);
		mLoginLayout.setPadding(20, 20, 20, 20);

		mLoginTitle = new TextView(mMainApp.mMainActivity);
		mLoginTitle.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mLoginTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		mLoginLayout.addView(mLoginTitle);

		mLoginUIDEdit = new EditText(mMainApp.mMainActivity);
		mLoginUIDEdit.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginLayout.addView(mLoginUIDEdit);

		mLoginPWDEdit = new EditText(mMainApp.mMainActivity);
		mLoginPWDEdit.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLoginPWDEdit
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		mLoginLayout.addView(mLoginPWDEdit);

		// Input bar shown over the game frame; it starts hidden and is toggled only through
		// mLineInputHandler.
		mLineInputLayout = new LinearLayout(mMainApp.mMainActivity);
		mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		mLineInputEditText = new EditText(mMainApp.mMainActivity);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL);
		// Weight 1 lets the edit field take the width the two buttons leave free.
		editParams.weight = 1.0f;
		mLineInputEditText.setLayoutParams(editParams);
		mLineInputLayout.addView(mLineInputEditText);

		mLineInputButton1 = new Button(mMainApp.mMainActivity);
		mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL));
		mLineInputButton1.setEms(4);
		mLineInputLayout.addView(mLineInputButton1);
		mLineInputButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bar and keyboard are hidden on the UI thread before the text is handed off,
				// so the report never waits on the renderer.
				mLineInputLayout.setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(
							mLineInputEditText.getWindowToken(), 0);
				}
				// The callback is queued to the GL thread; when mGLView is null the entered text
				// is dropped without notice.
				if (mMainApp.mGLView != null)
					mMainApp.mGLView.queueEvent(new Runnable() {
						public void run() {
							// Button 1 reports code 1 and button 2 reports code 0 with the same
							// text, which is how the receiver tells confirm from the other action.
							mMainApp.onLineInput(1, mLineInputEditText.getText()
									.toString());
						}
					});
			}
		});

		mLineInputButton2 = new Button(mMainApp.mMainActivity);
		mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL));
		mLineInputButton2.setEms(4);
		mLineInputLayout.addView(mLineInputButton2);
		mLineInputButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLineInputLayout.setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(
							mLineInputEditText.getWindowToken(), 0);
				}
				if (mMainApp.mGLView != null)
					mMainApp.mGLView.queueEvent(new Runnable() {
						public void run() {
							mMainApp.onLineInput(0, mLineInputEditText.getText()
									.toString());
						}
					});
			}
		});

		// Added once to mGameFrame; showing and hiding later only change visibility, so the bar is
		// never added twice.
		mLineInputLayout.setVisibility(View.INVISIBLE);
		mMainApp.mGameFrame.addView(mLineInputLayout);

		mLineInputHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// what 1 and 2 both show the bar with the texts stored by startLineInput, what 0
				// hides it, and other values do nothing.
				switch (msg.what) {
				case 1:
				case 2:
					mLineInputLayout.setVisibility(View.VISIBLE);
					// Raised above the other children of the frame so the bar is not hidden behind
					// the game view.
					mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
					mLineInputEditText.setText(mLineInputText);
					// Width in ems grows with the label length but never below 4, e.g. "OK" gives
					// 4 ems and "Send message" gives 12.
					mLineInputButton1.setEms(Math.max(4,
							mLineInputButton1Text.length()));
					mLineInputButton1.setText(mLineInputButton1Text);
					mLineInputButton2.setEms(Math.max(4,
							mLineInputButton2Text.length()));
					mLineInputButton2.setText(mLineInputButton2Text);
					if (imm != null) {
						imm.showSoftInput(mLineInputEditText,
								InputMethodManager.SHOW_FORCED);
					}
					mLineInputLayout.refreshDrawableState();
					break;
				case 0:
					if (mLineInputLayout.getVisibility() != View.INVISIBLE) {
						mLineInputLayout.setVisibility(View.INVISIBLE);
					}
					if (imm != null) {
						imm.hideSoftInputFromWindow(
								mLineInputEditText.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					break;
				}
			}
		};
	}

	/**
	 * Blocks until the alert closes. The caller must not be the thread running mDialogHandler, or
	 * the message is never handled and the wait never ends.
	 */
	public void alert(String text) {
		mShowDialog = true;
		mText = text;
		mTitle = "";

		mDialogHandler.sendEmptyMessage(DIALOG_ALERT);

		synchronized (mLocker) {
			try {
				mLocker.wait();
			} catch (InterruptedException ex) {
			}

		}
		// Cleared only after the wait, so onPause and onResume can still see which dialog is open
		// while the caller is blocked.
		mDialogID = DIALOG_NONE;
		mShowDialog = false;
	}

	/**
	 * Safe to call when no progress dialog exists; exceptions from cancel are swallowed and the
	 * reference is always dropped.
	 */
	public void dimissProgressDialog() {
		try {
			if (null != mProgress) {
				mProgress.cancel();
			}
		} catch (Exception ex) {
		}
		mShowDialog = false;
		mProgress = null;
	}

	/**
	 * Returns the typed password after OK, or null after cancel or a forced close. The type
	 * argument is not used.
	 */
	public String getPassword(String title, int type) {
		mShowDialog = true;
		mTitle = title;
		// Clearing mText empties the password field, because onPrepareDialog copies mText into it
		// on each showing.
		mText = "";

		mDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);

		synchronized (mLocker) {
			try {
				mLocker.wait();
			} catch (InterruptedException ex) {
			}
		}
		mDialogID = DIALOG_NONE;
		mShowDialog = false;

		return mReturnCode == 1 ? mText : null;
	}

	/**
	 * Returns the edited text after OK; on cancel or forced close it returns preset unchanged.
	 * maxLength and type are not used.
	 */
	public String getText(String title, int maxLength, int type, String preset) {
		mShowDialog = true;
		mTitle = title;
		mText = preset;

		mDialogHandler.sendEmptyMessage(DIALOG_TEXT);

		synchronized (mLocker) {
			try {
				mLocker.wait();
			} catch (InterruptedException ex) {
			}
		}
		mDialogID = DIALOG_NONE;
		mShowDialog = false;

		return mReturnCode == 1 ? mText : preset;
	}

	/**
	 * params is read and written: params[0] and params[1] must be present and non-null, since they
	 * are converted with toString to prefill the fields.
	 */
	public int login(String title, String uid, String pwd, Object[] params) {
		mShowDialog = true;
		mTitle = title;
		mUIDText = uid;
		mPWDText = pwd;
		mUID = params[0].toString();
		mPWD = params[1].toString();

		mDialogHandler.sendEmptyMessage(DIALOG_LOGIN);

		synchronized (mLocker) {
			try {
				mLocker.wait();
			} catch (InterruptedException ex) {
			}
		}
		mDialogID = DIALOG_NONE;
		mShowDialog = false;

		// Written back in every outcome; after a cancel these are the prefilled strings, because
		// only the OK button replaces mUID and mPWD.
		params[0] = mUID;
		params[1] = mPWD;

		return mReturnCode;
	}

	/**
	 * Both branches decode twice: first only the bounds, then the pixels with a sample size from
	 * JNIGraphUtils, and save a JPEG at quality 50. Any exception stops the branch before
	 * onOpenOrTakeDone, so a failed pick or capture reports nothing. A result other than RESULT_OK
	 * is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTION_OPENFILE:
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri imageFileUri = data.getData();
					ContentResolver cr = mMainApp.mMainActivity
							.getContentResolver();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// The bounds-only pass fills outWidth and outHeight without allocating pixels;
					// the stream is reopened below because this pass consumes it.
					options.inJustDecodeBounds = true;
					try (InputStream in = cr.openInputStream(imageFileUri)) {
						BitmapFactory.decodeStream(in, null, options);
					}
					// A width or height of -1 means the bounds pass failed, so inSampleSize stays
					// 1 and the full image is decoded.
					if (!options.mCancel && options.outWidth != -1
							&& options.outHeight != -1) {
						// Sample size is computed against a minimum side of 800 and at most 480000
						// pixels.
						final int maxNumOfPixels = 480000;
						final int minSideLength = 800;
						options.inSampleSize = JNIGraphUtils
								.computeSampleSize(options, minSideLength,
										maxNumOfPixels);
					}
					options.inJustDecodeBounds = false;
					options.inDither = false;
					Bitmap imageBitmap;
					try (InputStream in = cr.openInputStream(imageFileUri)) {
						imageBitmap = BitmapFactory.decodeStream(in, null, options);
					}
					// The file name is the hash of the content URI, e.g. "-1530234.jpg" when the
					// hash is negative, so picking the same URI again replaces the earlier copy.
					File tgt = new File(mMainApp.mFileLoader.mTempDir,
							String.format("%d.jpg", imageFileUri.toString()
									.hashCode()));
					if (tgt.exists())
						tgt.delete();
					BufferedOutputStream stream = new BufferedOutputStream(
							new FileOutputStream(tgt));
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
					stream.flush();
					stream.close();
					mMainApp.onOpenOrTakeDone(tgt.getAbsolutePath());
				} catch (Exception e) {
				}
			}
			break;
		case ACTION_TAKEPHOTO:
			if (resultCode == Activity.RESULT_OK) {
				try {
					// When the capture file is missing or unreadable, nothing is reported but
					// mTakenPhoto is still cleared below.
					if (mTakenPhoto != null && mTakenPhoto.canRead()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inJustDecodeBounds = true;
						try (InputStream in = new FileInputStream(mTakenPhoto)) {
							BitmapFactory.decodeStream(in, null, options);
						}
						if (!options.mCancel && options.outWidth != -1
								&& options.outHeight != -1) {
							final int maxNumOfPixels = 480000;
							final int minSideLength = 800;
							options.inSampleSize = JNIGraphUtils
									.computeSampleSize(options, minSideLength,
											maxNumOfPixels);
						}
						options.inJustDecodeBounds = false;
						options.inDither = false;
						Bitmap imageBitmap;
						try (InputStream in = new FileInputStream(mTakenPhoto)) {
							imageBitmap = BitmapFactory.decodeStream(in, null, options);
						}
						// Named by the hash of the capture file name, so the downsampled copy
						// never has the same name as the original that is deleted afterwards.
						File tgt = new File(mMainApp.mFileLoader.mTempDir,
								String.format("%d.jpg", mTakenPhoto.getName()
										.hashCode()));
						if (tgt.exists())
							tgt.delete();
						BufferedOutputStream stream = new BufferedOutputStream(
								new FileOutputStream(tgt));
						imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
						stream.flush();
						stream.close();
						mMainApp.onOpenOrTakeDone(tgt.getAbsolutePath());
						mTakenPhoto.delete();
					}
					mTakenPhoto = null;
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * Called once per id by the activity; the views are shared with onPrepareDialog, which keeps
	 * their texts current on later showings.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		mReturnCode = 0;
		
		// Button labels fall back from the app property to the platform string and then to a fixed
		// English word.
		String ok = mMainApp.getProperty("OK");
		if (ok == null) {
			ok = mMainApp.mMainActivity.getString(android.R.string.ok);
		}
		if (ok == null) {
			ok = "OK";
		}
		
		String cancel = mMainApp.getProperty("Cancel");
		if (cancel == null) {
			cancel = mMainApp.mMainActivity.getString(android.R.string.cancel);
		}
		if (cancel == null) {
			cancel = "Cancel";
		}
		
		switch (id) {
		case DIALOG_ALERT:
			dialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle(mTitle)
					.setView(mAlertLayout)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								// Empty on purpose: the button dismisses the alert, and the
								// dismiss listener below releases the waiting caller.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// Every dialog type notifies on dismiss as well, so the caller is released even when
			// the dialog closes without a button press. After a button, this second notify finds
			// no waiter.
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notifyAll();
					}
				}
			});
			break;
		case DIALOG_PROMPT:
			dialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle(mTitle)
					.setView(mPromptLayout)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// mReturnCode is set before notifyAll so the woken caller
									// reads the final answer.
									mReturnCode = 1;
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							})
					.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 0;
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							}).create();
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notifyAll();
					}
				}
			});
			break;
		case DIALOG_TEXT:
			mTextEdit.setText(mText);
			mTextTitle.setText(mTitle);
			dialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mTextLayout)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 1;
									// The edited text is copied into mText only on OK; cancel
									// leaves the preset that getText returns.
									mText = mTextEdit.getText().toString();
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							})
					.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 0;
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							}).create();
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notifyAll();
					}
				}
			});
			break;
		case DIALOG_PASSWORD:
			mPasswordTitle.setText(mTitle);
			dialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mPasswordLayout)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 1;
									mText = mPasswordEdit.getText().toString();
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							})
					.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 0;
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							}).create();
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notifyAll();
					}
				}
			});
			break;
		case DIALOG_LOGIN:
			mLoginTitle.setText(mTitle);
			mLoginUIDEdit.setText(mUID);
			mLoginUIDEdit.setHint(mUIDText);
			mLoginPWDEdit.setText(mPWD);
			mLoginPWDEdit.setHint(mPWDText);
			dialog = new AlertDialog.Builder(mMainApp.mMainActivity)
					.setTitle("")
					.setView(mLoginLayout)
					.setPositiveButton(ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 1;
									// Both login fields are read on OK; cancel keeps the prefilled
									// values in mUID and mPWD.
									mUID = mLoginUIDEdit.getText().toString();
									mPWD = mLoginPWDEdit.getText().toString();
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							})
					.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mReturnCode = 0;
									synchronized (mLocker) {
										mLocker.notifyAll();
									}
								}
							}).create();
			dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					synchronized (mLocker) {
						mLocker.notifyAll();
					}
				}
			});
			break;
		}
		return dialog;
	}

	/**
	 * Closes an open modal dialog as cancelled, so a blocked caller does not stay waiting while
	 * the activity is paused.
	 */
	public void onPause() {
		if (mShowDialog) {
			// Only ids 1 to 7 qualify, since mShowDialog is also set while a progress dialog is
			// shown, which is closed through dimissProgressDialog instead.
			if (mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) {
				mReturnCode = 0;
				// the released caller clears mDialogID, so the id to dismiss is read first
				int id = mDialogID;
				mShowDialog = false;
				synchronized (mLocker) {
					mLocker.notifyAll();
				}
				try {
					// dismissDialog throws when the activity has no dialog for the id, e.g. when
					// the caller posted but the dialog was never created; that is swallowed.
					mMainApp.mMainActivity.dismissDialog(id);
				} catch (Exception ex) {
				}
				mDialogID = DIALOG_NONE;
			}
		}
	}

	/**
	 * Runs before each showing and copies the current fields into the reused views.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ALERT:
			dialog.setTitle(mTitle);
			mAlertText.setText(mText);
			break;
		case DIALOG_PROMPT:
			dialog.setTitle(mTitle);
			mPromptText.setText(mText);
			break;
		case DIALOG_TEXT:
			mTextEdit.setText(mText);
			mTextTitle.setText(mTitle);
			break;
		case DIALOG_PASSWORD:
			mPasswordTitle.setText(mTitle);
			// Receives the empty string set by getPassword, so an earlier password never
			// reappears.
			mPasswordEdit.setText(mText);
			break;
		case DIALOG_LOGIN:
			mLoginTitle.setText(mTitle);
			mLoginUIDEdit.setText(mUID);
			mLoginUIDEdit.setHint(mUIDText);
			mLoginPWDEdit.setText(mPWD);
			mLoginPWDEdit.setHint(mPWDText);
			break;
		}
	}

	/**
	 * Runs the same forced cancel as onPause, covering a dialog that is still open when the
	 * activity resumes.
	 */
	public void onResume() {
		if (mShowDialog) {
			if (mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) {
				mReturnCode = 0;
				int id = mDialogID;
				mShowDialog = false;
				synchronized (mLocker) {
					mLocker.notifyAll();
				}
				try {
					mMainApp.mMainActivity.dismissDialog(id);
				} catch (Exception ex) {
				}
				mDialogID = DIALOG_NONE;
			}
		}
	}

	/**
	 * Returns at once; the picked image is delivered later through onOpenOrTakeDone, and nothing
	 * is reported if the user backs out.
	 */
	public void openFile() {
		mDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
	}

	/**
	 * The URL travels in msg.obj, and the handler calls toString on it, so a null url fails there.
	 */
	public void openWebDialog(String url) {
		Message msg = new Message();
		msg.what = DIALOG_WEBDIALOG;
		msg.obj = url;
		mDialogHandler.sendMessage(msg);
	}

	/**
	 * Returns 1 for OK and 0 for cancel, dismissal or a forced close.
	 */
	public int prompt(String text) {
		mShowDialog = true;
		mText = text;
		mTitle = "";

		mDialogHandler.sendEmptyMessage(DIALOG_PROMPT);

		synchronized (mLocker) {
			try {
				mLocker.wait();
			} catch (InterruptedException ex) {
			}

		}
		mDialogID = DIALOG_NONE;
		mShowDialog = false;
		return mReturnCode;
	}

	/**
	 * Values before showProgressDialog or after dismissal are dropped.
	 */
	public void setProgressValue(int value) {
		if (null != mProgress) {
			mProgress.setProgress(value);
		}
	}

	/**
	 * Any earlier progress dialog is closed first, so at most one is kept in mProgress.
	 */
	public void showProgressDialog(String text, int maxValue, String format) {
		dimissProgressDialog();

		mShowDialog = true;
		mText = text;
		mMaxValue = maxValue;

		try {
			mProgress = new ProgressDialog(mMainApp.mMainActivity);
			// A max value of -1 means indeterminate progress
			if (-1 == mMaxValue) {
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			} else {
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setMax(mMaxValue);
			}
			// A null format keeps the dialog's default number format.
			if (null != format) {
				mProgress.setProgressNumberFormat(format);
			}
			mProgress.setMessage(mText);
			// Not cancelable, so only dimissProgressDialog closes it.
			mProgress.setCancelable(false);
			mProgress.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The texts are stored before the message is posted so the handler reads them; type picks the
	 * handler case, where 1 or 2 shows the bar and 0 hides it.
	 */
	public void startLineInput(int type, String text, String button1,
			String button2) {
		mLineInputText = text;
		mLineInputButton1Text = button1;
		mLineInputButton2Text = button2;
		mLineInputHandler.sendEmptyMessage(type);
	}

	/**
	 * Hides the bar and keyboard without calling onLineInput.
	 */
	public void stopLineInput() {
		mLineInputHandler.sendEmptyMessage(0);
	}

	/**
	 * The result arrives later through onActivityResult; the camera writes into the file chosen by
	 * the handler.
	 */
	public void takePhoto() {
		mDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
	}
}
