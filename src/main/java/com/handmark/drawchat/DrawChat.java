/*
 * Hosts a drawing screen where the user sketches over an optional background image, adds top and
 * bottom caption text, and returns the result as a JPEG file. onCreate wires every toolbar,
 * palette and caption button to the DrawChatView, which holds the drawing, and shares the selected
 * colour and stroke buttons through the brushColor and brushStroke fields that setBrush reads to
 * draw its preview. Backgrounds come from an intent extra, the camera (after a Dexter permission
 * check), the gallery or a meme picker, and all three pickers report back through
 * onActivityResult. The accept menu item and back presses with any content both call save, which
 * writes the bitmap, sets an OK result carrying the file URI and finishes the activity.
 */
package com.handmark.drawchat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.drawchat.bitmapfun.ui.ImageGridActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import com.cysario.baconreader.CameraIntentHelper;
import com.cysario.baconreader.CameraIntentHelperCallback;
import com.cysario.baconreader.R;
import com.cysario.baconreader.ToolbarActivity;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

public class DrawChat extends ToolbarActivity implements DialogInterface.OnClickListener {

    public static final String TAG = "DrawChat";

    /**
     * Request codes for the meme picker (REQUEST_CODE_TAKE_PICTURE) and the gallery picker;
     * onActivityResult tells the two results apart by them.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 42;
    public static final int REQUEST_CODE_ATTACH_IMAGE = 43;

    public static final int MENU_CANCEL = 142;
    public static final int MENU_DONE = 143;

	/**
	 * Listeners set up in onCreate refer to fields that are assigned later in that method, such as
	 * the caption EditTexts; this works because clicks can only arrive after onCreate returns.
	 */
	ImageButton rotate = null;
	ImageButton pan = null;
	Button memeTopButton = null;
	Button memeBottomButton = null;
	Button memeDoneButton = null;
	DrawChatView drawChatView = null;
	ImageButton brush = null;
	ImageButton undo = null;
	ImageButton meme = null;
	ImageButton camera = null;
	ImageButton trash = null;
	ImageButton background = null;
	ImageButton strokePixel = null;
	ImageButton strokeTiny = null;
	ImageButton strokeSmall = null;
	ImageButton strokeMedium = null;
	ImageButton strokeLarge = null;
	ImageButton strokeHuge = null;
	ImageButton eraser = null;
	ImageButton white = null;
	ImageButton yellow = null;
	ImageButton orange = null;
	ImageButton red = null;
	ImageButton lavender = null;
	ImageButton pink = null;
	ImageButton purple = null;
	ImageButton lime = null;
	ImageButton darkGreen = null;
	ImageButton cyan = null;
	ImageButton blue = null;
	ImageButton brown = null;
	ImageButton gray = null;
	ImageButton darkGray = null;
	ImageButton black = null;
	EditText topMemeEditText = null;
	EditText bottomMemeEditText = null;
	/**
	 * Starts true so that the brush button is drawn selected and the palette is visible; onCreate
	 * copies this value onto the button.
	 */
	boolean isBrushShowing = true;
	/**
	 * Holds whichever palette button is currently selected; setBrush and colorListener compare it
	 * by identity with the colour button fields.
	 */
	View brushColor = null;
	/**
	 * Holds whichever stroke button is currently selected, starting as strokeSmall; setBrush reads
	 * it to size the preview dot.
	 */
	View brushStroke = null;
	boolean isMemeShowing = false;

	/**
	 * Built once, on the first camera-button click, then reused; onClick(DialogInterface, int)
	 * compares incoming dialogs against it.
	 */
	private AlertDialog dialogChooseCamera;
	/**
	 * Static, so the value read from the launching intent stays visible to code outside this
	 * instance for as long as the class is loaded.
	 */
	static String flurryKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawchat_activity);

        createToolbar();

		// Both extras are optional: a missing background_image leaves the view without a requested
		// background.
		flurryKey = getIntent().getStringExtra("flurry_key");

		drawChatView = (DrawChatView)findViewById(R.id.drawChatView);
		drawChatView.requestFocus();

		String backgroundImage = getIntent().getStringExtra("background_image");
		if (!TextUtils.isEmpty(backgroundImage))
			drawChatView.setRequestedBackground(backgroundImage, false);

		rotate = (ImageButton)findViewById(R.id.drawChatRotate);
		rotate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				drawChatView.rotate();
			}
		});
		pan = (ImageButton)findViewById(R.id.drawChatPan);
		pan.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Toggles panning; while pan is on, the current colour button is shown unselected
				// so that only one mode looks active, and picking any colour turns pan off again
				// in colorListener.
				pan.setSelected(!pan.isSelected());
				drawChatView.canPan(pan.isSelected());
				if (pan.isSelected())
					brushColor.setSelected(false);
				else
					brushColor.setSelected(true);
			}
		});
		brush = (ImageButton)findViewById(R.id.drawChatBrush);
		brush.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout brushLayout = (RelativeLayout)findViewById(R.id.drawChatBrushLayout);
				// Flips the palette's visibility and keeps the brush button's selected state
				// matching it.
				isBrushShowing = !isBrushShowing;
				if (isBrushShowing) {
					brushLayout.setVisibility(View.VISIBLE);
					brush.setSelected(true);
				} else {
					brushLayout.setVisibility(View.GONE);
					brush.setSelected(false);
				}
			}
		});
		brush.setSelected(isBrushShowing);
		undo = (ImageButton)findViewById(R.id.drawChatUndo);
		undo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				drawChatView.back();
			}
		});
		camera = (ImageButton)findViewById(R.id.drawChatCamera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogChooseCamera == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawChat.this);
                    builder
                            .setTitle("Choose")
                            .setCancelable(true)
                            .setItems(new CharSequence[] { "Camera", "Gallery", "Memes" }, DrawChat.this)
                            .setNegativeButton(android.R.string.cancel, null);

                    dialogChooseCamera = builder.create();
                }

                dialogChooseCamera.show();
            }
        });
		trash = (ImageButton)findViewById(R.id.drawChatTrash);
		trash.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Look at shared preferences and determine if the confirm dialog should be shown
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Defaults to true, so the confirmation is shown until the user ticks the dialog's
				// checkbox once.
				boolean confirm = sp.getBoolean("confirm_clear", true);

				if (confirm) {
					// Inflate the layout for the dialog box
				    LayoutInflater inflater = getLayoutInflater();
					final View view = inflater.inflate(R.layout.drawchat_confirm_dialog, null);

					// Now build the dialog window with the views
				    AlertDialog.Builder builder = new AlertDialog.Builder(DrawChat.this);
				    builder.setIcon(android.R.drawable.stat_sys_warning)
				    	.setView(view)
					    .setCancelable(true)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
					        public void onClick(DialogInterface dialog, int id) {
					        	// Clearing the caption fields as well as the view means the
					        	// caption text watchers also see empty text.
					        	topMemeEditText.setText("");
					           	bottomMemeEditText.setText("");
								drawChatView.startOver();

					           	CheckBox checkbox = (CheckBox) view.findViewById(R.id.confirmCheckbox);
					        	// Only a confirmed clear with the box ticked stores false, so
					        	// cancelling the dialog never switches the prompt off.
					        	if (checkbox.isChecked()) {
					        		SharedPreferences.Editor prefEdit = sp.edit();
					        		prefEdit.putBoolean("confirm_clear", false);
					        		// Use apply() if supported, otherwise commit()
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
										prefEdit.apply();
									} else {
										prefEdit.commit();
									}

					        	}
					        }
					    })
					    .setNegativeButton(android.R.string.cancel, null);
				    AlertDialog alert = builder.create();
				    alert.show();

				}
				else {
		        	// Same clear as the confirmed branch, run right away when the user has opted
		        	// out of the prompt.
		        	topMemeEditText.setText("");
		           	bottomMemeEditText.setText("");
					drawChatView.startOver();
				}
			}
		});
		memeTopButton = (Button)findViewById(R.id.drawChatMemeTop);
		memeBottomButton = (Button)findViewById(R.id.drawChatMemeBottom);
		memeDoneButton = (Button)findViewById(R.id.drawChatMemeDone);
		meme = (ImageButton)findViewById(R.id.drawChatMeme);
		meme.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout brushLayout = (RelativeLayout)findViewById(R.id.drawChatBrushLayout);
				// Hides the brush palette first, so the palette and caption panels are never both
				// open after this click.
				if (isBrushShowing) {
					isBrushShowing = !isBrushShowing;
					brushLayout.setVisibility(View.GONE);
					brush.setSelected(false);
				}
				RelativeLayout memeLayout = (RelativeLayout)findViewById(R.id.drawChatMemeLayout);
				// Caption editing always starts on the top line, so the top button is drawn
				// selected in black and the bottom one in gray.
				topMemeEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(topMemeEditText, 0);
				memeLayout.setVisibility(View.VISIBLE);
				memeBottomButton.setSelected(false);
				memeBottomButton.setTextColor(Color.GRAY);
				memeTopButton.setSelected(true);
				memeTopButton.setTextColor(Color.BLACK);
				drawChatView.setMemeMode(true);
			}
		});
		memeTopButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				memeBottomButton.setSelected(false);
				memeBottomButton.setTextColor(Color.GRAY);
				memeTopButton.setSelected(true);
				memeTopButton.setTextColor(Color.BLACK);
				topMemeEditText.requestFocus();
				// Passes true for the top caption and false for the bottom one, so the view can
				// centre on the line being edited.
				drawChatView.center(true);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(topMemeEditText, 0);
			}
		});
		memeBottomButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				memeBottomButton.setSelected(true);
				memeBottomButton.setTextColor(Color.BLACK);
				memeTopButton.setSelected(false);
				memeTopButton.setTextColor(Color.GRAY);
				bottomMemeEditText.requestFocus();
				drawChatView.center(false);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(bottomMemeEditText, 0);
			}
		});
		memeDoneButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				RelativeLayout memeLayout = (RelativeLayout)findViewById(R.id.drawChatMemeLayout);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the top field's window token; both caption fields share
				// one window, so this works whichever field has focus.
				imm.hideSoftInputFromWindow(topMemeEditText.getWindowToken(), 0);
				memeLayout.setVisibility(View.GONE);
				// Resets the view before leaving meme mode, undoing the centring done by the
				// caption buttons.
				drawChatView.reset();
				drawChatView.setMemeMode(false);
			}
		});
		topMemeEditText = (EditText)findViewById(R.id.drawChatTopMeme);
		bottomMemeEditText = (EditText)findViewById(R.id.drawChatBottomMeme);
		// The text watchers come from the view itself, so every edit reaches the drawing as it is
		// typed.
		topMemeEditText.addTextChangedListener(drawChatView.topTextWatcher);
		bottomMemeEditText.addTextChangedListener(drawChatView.bottomTextWatcher);

		strokePixel = (ImageButton)findViewById(R.id.drawChatPixel);
		strokeTiny = (ImageButton)findViewById(R.id.drawChatTiny);
		strokeSmall = (ImageButton)findViewById(R.id.drawChatSmall);
		strokeMedium = (ImageButton)findViewById(R.id.drawChatMedium);
		strokeLarge = (ImageButton)findViewById(R.id.drawChatLarge);
		strokeHuge = (ImageButton)findViewById(R.id.drawChatHuge);
		// Marks the small stroke as the starting choice; the matching preview is built by the
		// setBrush call at the end of onCreate.
		brushStroke = strokeSmall;
		brushStroke.setSelected(true);
		strokePixel.setOnClickListener(strokeListener);
		strokeTiny.setOnClickListener(strokeListener);
		strokeSmall.setOnClickListener(strokeListener);
		strokeMedium.setOnClickListener(strokeListener);
		strokeLarge.setOnClickListener(strokeListener);
		strokeHuge.setOnClickListener(strokeListener);

		eraser = (ImageButton)findViewById(R.id.drawChatEraser);
		white = (ImageButton)findViewById(R.id.drawChatWhite);
		yellow = (ImageButton)findViewById(R.id.drawChatYellow);
		orange = (ImageButton)findViewById(R.id.drawChatOrange);
		red = (ImageButton)findViewById(R.id.drawChatRed);
		lavender = (ImageButton)findViewById(R.id.drawChatLavender);
		pink = (ImageButton)findViewById(R.id.drawChatPink);
		purple = (ImageButton)findViewById(R.id.drawChatPurple);
		lime = (ImageButton)findViewById(R.id.drawChatLime);
		darkGreen = (ImageButton)findViewById(R.id.drawChatDarkGreen);
		cyan = (ImageButton)findViewById(R.id.drawChatCyan);
		blue = (ImageButton)findViewById(R.id.drawChatBlue);
		brown = (ImageButton)findViewById(R.id.drawChatBrown);
		gray = (ImageButton)findViewById(R.id.drawChatGray);
		darkGray = (ImageButton)findViewById(R.id.drawChatDarkGray);
		black = (ImageButton)findViewById(R.id.drawChatBlack);
		// Marks red as the starting colour; the preview for it is built by the setBrush call at
		// the end of onCreate.
		red.setSelected(true);
		brushColor = red;
		eraser.setOnClickListener(colorListener);
		white.setOnClickListener(colorListener);
		yellow.setOnClickListener(colorListener);
		orange.setOnClickListener(colorListener);
		red.setOnClickListener(colorListener);
		lavender.setOnClickListener(colorListener);
		pink.setOnClickListener(colorListener);
		purple.setOnClickListener(colorListener);
		lime.setOnClickListener(colorListener);
		darkGreen.setOnClickListener(colorListener);
		cyan.setOnClickListener(colorListener);
		blue.setOnClickListener(colorListener);
		brown.setOnClickListener(colorListener);
		gray.setOnClickListener(colorListener);
		darkGray.setOnClickListener(colorListener);
		black.setOnClickListener(colorListener);

		setBrush();
		
		// Records an analytics event for opening the editor; the accept action records the
		// matching completion event.
		FlurryHelper.logEvent("draw_image_post_start");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.drawchat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int menuItemId = item.getItemId();

		// Accept saves the drawing and finishes the activity; any other item is handled by the
		// superclass.
		if (menuItemId == R.id.action_accept) {
			FlurryHelper.logEvent("draw_image_post_complete");
			save();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private CameraIntentHelper cameraIntentHelper;

	private void launchCamera() {
		// The helper is kept in a field so onActivityResult can pass the camera's result back to
		// it.
		cameraIntentHelper = new CameraIntentHelper(this, new CameraIntentHelperCallback() {
			@Override
			public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees) {
				// Decodes the photo, downsampled and rotated by the angle the helper reports, then
				// hands the photo URI to the view as the background.
				createImageBitmap(photoUri, rotateXDegrees);
				drawChatView.setRequestedBackground(photoUri.toString(), true);
			}

            @Override
            public void onSdCardNotMounted() {}

            @Override
            public void onCanceled() {}

            @Override
            public void onCouldNotTakePhoto() {}

            @Override
            public void onPhotoUriNotFound() {}

            @Override
            public void logException(Exception e) {}

            @Override
            public void deletePhotoWithUri(Uri photoUri) {}
        });
		cameraIntentHelper.startCameraIntent();
	}

	private void attachCameraMedia() {
		// Without external storage the user only sees a toast and no permission is requested.
		if (!Utils.checkSD()) {
			Toast.makeText(this, R.string.toast_insert_sd_card, Toast.LENGTH_SHORT).show();
		} else {
		    // From Android Q on, only the camera permission is requested; older versions also need
		    // write access to external storage before the camera is launched.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Dexter.withContext(DrawChat.this)
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(new CompositePermissionListener(new BasePermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                launchCamera();
                            }
                        }, SnackbarOnDeniedPermissionListener.Builder
                                .with(getWindow().getDecorView().findViewById(android.R.id.content),
                                        getString(R.string.notify_msg_permission_camera_required))
                                .withOpenSettingsButton(getString(R.string.action_permission_settings))
                                .build()))
                        .withErrorListener(new PermissionRequestErrorListener() {
                            @Override public void onError(DexterError error) {
                                // Errors during the permission request are only logged; the camera
                                // is not launched.
                                ExtensionHelperKt.log("targetSDK30", "DrawChat Error while requesting permission: " + error.toString(), true);
                            }
                        })
                        .onSameThread()
                        .check();
            } else {
                Dexter.withContext(this)
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new CompositeMultiplePermissionsListener(new BaseMultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // The camera starts only when every requested permission was
                                // granted; a denial of either one triggers the snackbar instead.
                                if (report.areAllPermissionsGranted()) {
                                    launchCamera();
                                }
                            }
                        }, SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(getWindow().getDecorView().findViewById(android.R.id.content),
                                getString(R.string.notify_msg_permission_camera_storage_required))
                                .withOpenSettingsButton(getString(R.string.action_permission_settings))
                                .build()))
                        .withErrorListener(new PermissionRequestErrorListener() {
                            @Override
                            public void onError(DexterError error) {
                                ExtensionHelperKt.log("targetSDK30", "DrawChat Error while requesting permission: " + error.toString(), true);
                            }
                        })
                        .onSameThread()
                        .check();
            }
       }
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // The activity is the click listener for its choice dialog, so this check stops clicks
	    // from any other dialog being treated as a Camera, Gallery or Memes choice.
	    if (dialogChooseCamera != null && dialogChooseCamera.hashCode() == dialog.hashCode()) {
            if (which == 0) { // Camera
                attachCameraMedia();
            } else if (which == 1) { // Gallery
                // Opens the system image picker; the chosen URI comes back in onActivityResult
                // under REQUEST_CODE_ATTACH_IMAGE.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, REQUEST_CODE_ATTACH_IMAGE);
            } else if (which == 2) { // Memes
                Intent intent = new Intent(getApplicationContext(), ImageGridActivity.class);
                // The meme picker is started with REQUEST_CODE_TAKE_PICTURE and returns a file
                // name in the FILE_NAME extra.
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            }
        }
	}

	public void save() {

		try {
			// When the view returns no bitmap, nothing is written and the activity stays open.
			Bitmap b = drawChatView.getBitmap(true);
			if (b != null) {
				// The default path is a folder on external storage; from Ice Cream Sandwich on, it
				// is replaced by the app's external cache directory, with the listed package-name
				// substring swapped in the path.
				String imagePath = Environment.getExternalStorageDirectory().getPath() + "/mms/scrapSpace/" + getGeneratedFileName();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					File dir = getExternalCacheDir();
					imagePath = dir.getAbsolutePath() + "/" + getGeneratedFileName();
					imagePath = imagePath.replace("handmark.powow", "android.mms");
				}

				// Removing the file name from the path leaves its folder; this relies on
				// getGeneratedFileName returning the same cached name each time it is called.
				File imgDirFile = new File(imagePath.replace(getGeneratedFileName(), ""));
				imgDirFile.mkdirs();

				File imgFile = new File(imagePath);
				FileOutputStream jpgStream = new FileOutputStream(imgFile);
				// Writes JPEG at quality 100; the stream is closed right after, and a failure to
				// close is ignored.
				b.compress(Bitmap.CompressFormat.JPEG, 100, jpgStream);
				
				try {jpgStream.close();} catch (Exception ex) {}

				Uri uri = Uri.fromFile(imgFile);
				Intent responseIntent = new Intent();
				responseIntent.setData(uri);
				// The caller gets a file URI for the image in the result intent, and finish then
				// closes the screen.
				setResult(RESULT_OK, responseIntent);

				finish();
			}
		}
		catch (Exception e) {
			// Any failure, such as the folder not being creatable, is only logged, and the
			// activity stays open with no result set.
			Log.e(TAG, "Error saving drawing.", e);
		}
	}

	@Override
	public void onBackPressed() {

		// Saves only when there is something to keep: a stroke in progress, earlier strokes in the
		// history, or caption text. An empty canvas goes back without setting a result.
		if (!drawChatView.currentPath.isEmpty() ||
				drawChatView.pathHistory.size() > 0 ||
				!TextUtils.isEmpty(drawChatView.textTop) ||
				!TextUtils.isEmpty(drawChatView.textBottom))
			save();
		super.onBackPressed();
	}
	
	/**
	 * Draws a dot in the chosen size and colour as the brush button's icon; its widths and colours
	 * must match those in strokeListener and colorListener so that the preview shows what will be
	 * drawn.
	 */
	public void setBrush() {
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		// Sizes follow the stroke buttons, for example strokeMedium gives a 24 by 24 dot; a
		// brushStroke that matches no button falls back to 1.
		float strokeWidth = 1.0f;
		if (brushStroke == strokePixel) {
			strokeWidth = 1.0f;
		}
		else if (brushStroke == strokeTiny) {
			strokeWidth = 8.0f;
		}
		else if (brushStroke == strokeSmall) {
			strokeWidth = 16.0f;
		}
		else if (brushStroke == strokeMedium) {
			strokeWidth = 24.0f;
		}
		else if (brushStroke == strokeLarge) {
			strokeWidth = 32.0f;
		}
		else if (brushStroke == strokeHuge) {
			strokeWidth = 40.0f;
		}
		sd.getShape().resize(strokeWidth, strokeWidth);
		sd.setIntrinsicWidth((int)strokeWidth);
		sd.setIntrinsicHeight((int)strokeWidth);
		int color = Color.BLACK;
		sd.getPaint().setStyle(Paint.Style.FILL);
		// The eraser is shown as a black outline instead of a filled dot, since it paints with
		// transparent colour.
		if (brushColor == eraser) {
			sd.getPaint().setStyle(Paint.Style.STROKE);
		}
		else if (brushColor == white) {
			color = getResources().getColor(R.color.dc_White);
		}
		else if (brushColor == yellow) {
			color = getResources().getColor(R.color.dc_Yellow);
		}
		else if (brushColor == orange) {
			color = getResources().getColor(R.color.dc_Orange);
		}		
		else if (brushColor == red) {
			color = getResources().getColor(R.color.dc_Red);
		}		
		else if (brushColor == lavender) {
			color = getResources().getColor(R.color.dc_Lavender);
		}		
		else if (brushColor == pink) {
			color = getResources().getColor(R.color.dc_Pink);
		}		
		else if (brushColor == purple) {
			color = getResources().getColor(R.color.dc_Purple);
		}		
		else if (brushColor == lime) {
			color = getResources().getColor(R.color.dc_Lime);
		}		
		else if (brushColor == darkGreen) {
			color = getResources().getColor(R.color.dc_DarkGreen);
		}		
		else if (brushColor == cyan) {
			color = getResources().getColor(R.color.dc_Cyan);
		}		
		else if (brushColor == blue) {
			color = getResources().getColor(R.color.dc_Blue);
		}		
		else if (brushColor == brown) {
			color = getResources().getColor(R.color.dc_Brown);
		}		
		else if (brushColor == gray) {
			color = getResources().getColor(R.color.dc_Gray);
		}		
		else if (brushColor == darkGray) {
			color = getResources().getColor(R.color.dc_DarkGray);
		}		
		else if (brushColor == black) {
			color = getResources().getColor(R.color.dc_Black);
		}
		sd.getPaint().setColor(color);
		brush.setImageDrawable(sd);
	}

	View.OnClickListener colorListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (v == eraser) {
				// The eraser paints with the transparent colour; each other button sends its
				// resource colour to the view.
				drawChatView.color(getResources().getColor(android.R.color.transparent));
			}
			else if (v == white) {
				drawChatView.color(getResources().getColor(R.color.dc_White));
			}
			else if (v == yellow) {
				drawChatView.color(getResources().getColor(R.color.dc_Yellow));
			}
			else if (v == orange) {
				drawChatView.color(getResources().getColor(R.color.dc_Orange));
			}		
			else if (v == red) {
				drawChatView.color(getResources().getColor(R.color.dc_Red));
			}		
			else if (v == lavender) {
				drawChatView.color(getResources().getColor(R.color.dc_Lavender));
			}		
			else if (v == pink) {
				drawChatView.color(getResources().getColor(R.color.dc_Pink));
			}		
			else if (v == purple) {
				drawChatView.color(getResources().getColor(R.color.dc_Purple));
			}		
			else if (v == lime) {
				drawChatView.color(getResources().getColor(R.color.dc_Lime));
			}		
			else if (v == darkGreen) {
				drawChatView.color(getResources().getColor(R.color.dc_DarkGreen));
			}		
			else if (v == cyan) {
				drawChatView.color(getResources().getColor(R.color.dc_Cyan));
			}		
			else if (v == blue) {
				drawChatView.color(getResources().getColor(R.color.dc_Blue));
			}		
			else if (v == brown) {
				drawChatView.color(getResources().getColor(R.color.dc_Brown));
			}		
			else if (v == gray) {
				drawChatView.color(getResources().getColor(R.color.dc_Gray));
			}		
			else if (v == darkGray) {
				drawChatView.color(getResources().getColor(R.color.dc_DarkGray));
			}		
			else if (v == black) {
				drawChatView.color(getResources().getColor(R.color.dc_Black));
			}

			// Moves the selection highlight from the old button to the clicked one, then redraws
			// the preview from the new brushColor.
			brushColor.setSelected(false);
			brushColor = v;
			brushColor.setSelected(true);
			setBrush();

			// Picking a colour always leaves pan mode, so the next touch draws.
			pan.setSelected(false);
			drawChatView.canPan(false);
		}
	};
	View.OnClickListener strokeListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Widths are 1, 8, 16, 24, 32 and 40 for pixel through huge; setBrush uses the same
			// table for the preview.
			if (v == strokePixel) {
				drawChatView.stroke(1.0f);
			}
			else if (v == strokeTiny) {
				drawChatView.stroke(8.0f);
			}
			else if (v == strokeSmall) {
				drawChatView.stroke(16.0f);
			}
			else if (v == strokeMedium) {
				drawChatView.stroke(24.0f);
			}
			else if (v == strokeLarge) {
				drawChatView.stroke(32.0f);
			}
			else if (v == strokeHuge) {
				drawChatView.stroke(40.0f);
			}
			brushStroke.setSelected(false);
			brushStroke = v;
			brushStroke.setSelected(true);
			setBrush();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The file name is only set when the result has data: the picker's FILE_NAME extra if
        // present, otherwise this activity's generated name.
        String fileName = null;
        if (data != null)
        {
            if (data.hasExtra("FILE_NAME"))
            {
                fileName = data.getStringExtra("FILE_NAME");
            }
            else
            {
                fileName = getGeneratedFileName();
            }
        }

        // request code used by CameraIntentHelper
        if (requestCode == 10208) {
            if (cameraIntentHelper != null) {
                // Camera results are forwarded to the helper, which then calls onPhotoUriFound or
                // another of its callbacks.
                cameraIntentHelper.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
            if (resultCode == RESULT_OK) {
				// The meme path is the meme directory plus the returned name, for example a name
				// of a.jpg gives that directory followed by /a.jpg.
				String path = ExtensionHelperKt.getMemsDirectory(this) + "/" + fileName;
                drawChatView.setRequestedBackground(path, true);
            }
        }
		else if (requestCode == REQUEST_CODE_ATTACH_IMAGE) {
			if (data != null) {
				if (data.getData() != null) {
					Uri uri = data.getData();
					try {
						// Failures while setting a gallery image are logged and the current
						// background stays.
						drawChatView.setRequestedBackground(uri.toString(), false);
					} catch (Exception ex) {
						Log.e(TAG, "Error reading background image.", ex);
					}
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

	/**
	 * Returns the ORIENTATION column for a media URI, -1 when the query does not return exactly
	 * one row, and 0 when the query throws.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		int result = 0;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

			if(cursor.getCount() != 1){
				result = -1;
			} else {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in every case, including after an exception.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	private String generatedFileName = null;

	/**
	 * Makes the name once for each activity instance and caches it, so save and onActivityResult
	 * get the same name every time.
	 */
	public String getGeneratedFileName() {
		if (generatedFileName == null) {
			generatedFileName = generateFileName();
		}

		return generatedFileName;
	}

	public static String generateFileName() {
		SecureRandom random = new SecureRandom();
		// 25 random bits give a value below 32 to the fifth power, so in base 32 it has at most
		// five digits; padding to width five and turning spaces into zeros gives, for example,
		// 1000 as v8 and then .000v8.jpg.
		String fileName = "." + String.format("%" + 5 + "s", new BigInteger(25, random).toString(32)).replace(' ', '0');
		fileName += ".jpg";
		return fileName;
	}

	/**
	 * Returns null if either stream cannot be opened; the scale from the bounds pass sets the
	 * sample size for the full decode.
	 */
	private Bitmap createImageBitmap(Uri uri, int orientationFromIntent) {
		try {
			// Decoding bounds only still consumes the stream, so the full decode below
			// opens a second stream on the same URI.
			int scale;
			InputStream boundsStream = getContentResolver().openInputStream(uri);
			try {
				scale = getImageScale(boundsStream);
			} finally {
				closeQuietly(boundsStream);
			}
			InputStream imageStream = getContentResolver().openInputStream(uri);
			try {
				return getImageBitmap(imageStream, scale, orientationFromIntent);
			} finally {
				closeQuietly(imageStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Accepts null and prints, instead of throwing, any IOException raised while closing.
	 */
	private void closeQuietly(InputStream stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Finds the largest power-of-two sample size that keeps both sides at 480 or more. For
	 * example, 2000 by 1500 halves once to 1000 by 750, and the next halving would make the height
	 * 375, so the result is 2.
	 */
	private int getImageScale(InputStream stream) {
		int w = 480, h = 480;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Only the size is read here; if it cannot be read, outWidth stays negative, the loop
		// breaks at once and the scale stays 1.
		BitmapFactory.decodeStream(stream, null, opts);
		int scale = 1;
		while(true) {
			if ((opts.outWidth / 2 < w) || (opts.outHeight / 2 < h))
				break;
			opts.outWidth /= 2;
			opts.outHeight /= 2;
			scale *= 2;
		}
		return scale;
	}

	private Bitmap getImageBitmap(InputStream stream, int scale, int orientation) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap b;
		b = BitmapFactory.decodeStream(stream, null, opts);
		// An orientation of -1, the value getOrientation uses when it finds no single row, means
		// no rotation; any other value is applied as a rotation in degrees.
		if (orientation != -1) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),matrix, false);
		}
		return b;
	}

	/**
	 * Writes the bitmap as PNG at quality 100; errors are printed instead of thrown, and the
	 * stream is closed in finally.
	 */
	private void saveBitmap(Bitmap bitmap, String imagePath) {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null)
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached chooser dialog, so a later camera-button click would build a new one.
		dialogChooseCamera = null;
	}
}
