/*
 * Lets the user compose a Facebook wall post or a tweet and queue it for sending; the MODE intent
 * extra picks which. The mode sets the icon, prompt, title and a character cap, which an input
 * filter enforces and a live counter shows. In Facebook mode a photo can be attached from the
 * camera or the gallery. onActivityResult rotates it by its EXIF orientation, and resizeImage
 * rescales and recompresses it, leaving the result in the photo field that onResume, the OK button
 * and the saved state all read. On OK, a Facebook post without a photo and every tweet go through
 * Util.sendControlMessage, while a Facebook post with a photo is written as an .eml file into a
 * mail queue directory.
 */
package com.welnetra.axcesspoint.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.util.Config;
import com.welnetra.axcesspoint.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SocialMediaEntryActivity extends XGateActivity {
	public static final int FACEBOOK_MODE=1;
	public static final int TWITTER_MODE=2;
	/**
	 * Stays 0 until onCreate reads the MODE extra, which defaults to FACEBOOK_MODE when absent; it
	 * is also restored from saved state.
	 */
	private int mode=0; 

	private ImageView socmed_photo=null;
	/**
	 * Character cap set per mode: 255 for Facebook, 140 for Twitter. It stays 0 for any other MODE
	 * value, so the length filter then accepts no text.
	 */
	private int max_length=0;
	private TextView counttext=null;
	private EditText usertext=null;
	/**
	 * Processed attachment: rotated, resized and recompressed in onActivityResult. Null means the
	 * post is text only.
	 */
	private Bitmap photo=null;	
	/**
	 * Kept so onResume can dismiss the picker after the camera or gallery returns.
	 */
	private AlertDialog dialog=null;
	/**
	 * EXIF orientation of the last picked image, kept for the log in resizeImage.
	 */
	private int orientation=0;
	/**
	 * Request codes that tell the two kinds of result apart in onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 1888; 
	private static final int ACTIVITY_SELECT_IMAGE = 1889;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_media_entry);		

		mode = getIntent().getIntExtra("MODE", FACEBOOK_MODE);
		
		final ImageView socmed_icon=(ImageView)findViewById(R.id.socmed_icon);
		final TextView socmed_text=(TextView)findViewById(R.id.socmed_text);
		Button photo_button=(Button)findViewById(R.id.photo_button);
		Log.d("@@@", "photo_button="+photo_button);
		usertext=(EditText)findViewById(R.id.usertext);
		socmed_photo=(ImageView)findViewById(R.id.socmed_photo);
		counttext=(TextView)findViewById(R.id.counttext);
		
		if(mode==FACEBOOK_MODE) {
			socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.fb));
			socmed_text.setText("Type or paste wall text into space below");
			max_length=255;
			setTitle("Facebook");
			photo_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("@@@", "CREATE DIALOG");
					// Nothing is preselected (-1), and tapping an entry starts the matching
					// activity at once, with no confirm button.
					dialog = new AlertDialog.Builder(SocialMediaEntryActivity.this).setTitle("Attach Photo").setSingleChoiceItems(
							   new String[] { "Camera", "Gallery" }, -1,
							   new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialogInterface, int i) {
							    	 if(i==0) {
								    	 Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								    	 // The camera writes the full-size picture to the fixed
								    	 // temp file, which onActivityResult reads back by the
								    	 // same path.
								    	 cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(SocialMediaEntryActivity.this)));
								    	 startActivityForResult(cameraIntent, CAMERA_REQUEST); 
							    	 } else {
							    		// The gallery result comes back as a content URI in the
							    		// returned intent rather than as a file.
							    		Intent cameraIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							    		startActivityForResult(cameraIntent, ACTIVITY_SELECT_IMAGE);
							    	 }
							     }
							   }).create();
							dialog.show();
				}
	        });
		} else if(mode==TWITTER_MODE) {
			socmed_icon.setImageDrawable(getResources().getDrawable(R.drawable.twitter));
			socmed_text.setText("Type or paste text to tweet into space below");
			photo_button.setVisibility(View.GONE);
			socmed_photo.setVisibility(View.GONE);
			max_length=140;
			setTitle("Twitter");
		}
		
		// One LengthFilter caps both typing and pasting at max_length, so the counter below never
		// goes past it.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(max_length);
		usertext.setFilters(FilterArray);
		counttext.setText("0/"+max_length);
		
		usertext.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Recounted from the whole field after each edit; for example, 12 characters in
				// Twitter mode shows 12/140.
				counttext.setText(usertext.getText().toString().length()+"/"+max_length);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				;
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					;
			}
		});
		
		final Button socmed_cancel_button=(Button)findViewById(R.id.socmed_cancel_button);
		socmed_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
                finish();
            }
        });
		
		final Button socmed_ok_button=(Button)findViewById(R.id.socmed_ok_button);
		socmed_ok_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
                // Only empty text is rejected; text made only of spaces passes.
                if(usertext.getText().toString().length()==0) {
                	Toast.makeText(SocialMediaEntryActivity.this, "Please enter some text to send.", Toast.LENGTH_SHORT).show();
                } else {
	                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
	                if(mode==FACEBOOK_MODE) {
	                	try {
	                	if(photo==null) {
	                		// With no photo, the text goes with an empty second argument and the
	                		// stored fb_email address.
	                		Util.sendControlMessage(usertext.getText().toString(), "", preferences.getString("fb_email", null));
	                		
	                	} else {
				        	UserAccount userAccount=new UserAccount();
							
							Properties props = System.getProperties();
					        Session session = Session.getInstance(props, null);
					        MimeMessage message = new MimeMessage(session);
					        // The sender address is built as username@domain from a freshly
					        // created UserAccount.
					        String from=userAccount.getUsername()+"@"+userAccount.getDomain();
					        message.setFrom(new InternetAddress(from));
					        message.addRecipient(Message.RecipientType.TO, new InternetAddress(preferences.getString("fb_email", null)));
					        // The user's text travels as the subject; the body holds only the
					        // image part.
					        message.setSubject(usertext.getText().toString());
							       
					        // create multipart
					        Multipart multipart = new MimeMultipart();

					        // create a temp file in the app's cache directory
							File outputDir = getCacheDir();
							// The JPEG is staged in the cache directory because FileDataSource
							// takes the attachment from a file.
							File outputFile = File.createTempFile("prefix", "extension", outputDir);
							outputFile.deleteOnExit();
							
							// save photo
							FileOutputStream out = new FileOutputStream(outputFile);
							// Quality 90 here applies on top of the quality already baked in by
							// resizeImage.
							photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.close();
					        
					        MimeBodyPart messageBodyPart = new MimeBodyPart();
					        DataSource source = new FileDataSource(outputFile);
					        messageBodyPart.setDataHandler(new DataHandler(source));
					        messageBodyPart.setFileName("image.jpg");
					        multipart.addBodyPart(messageBodyPart);
					        message.setContent(multipart);
				            
					        String filename=Config.OUTGOING_MAIL_QUEUE_DIR+UUID.randomUUID().toString()+".eml";
					        // The account's outbound limit indexes Config.SIZE_LIMITS, and that
					        // entry counts 1024-byte units, as the size check below shows.
					        int userLimit = Integer.parseInt(Config.SIZE_LIMITS[userAccount.getLimitOutbound()]);
					        Log.d("@@@", "userAccount.getLimitOutbound="+userLimit);
					        Log.d("@@@", "2 userAccount.getLimitOutbound="+userLimit*1024);
					        BufferedOutputStream out2=new BufferedOutputStream(new FileOutputStream(filename));				            
					        message.writeTo(out2);
					        out2.close();
					        // messages over the outbound limit are moved to the big mail queue
					        File file=new File(filename);
					        // Example: a limit entry of 500 gives 512000 bytes, so a 600000-byte
					        // .eml is renamed into the big mail queue under a new UUID name, while
					        // a smaller file stays in the outgoing queue.
					        if(file.length()>userLimit*1024) {
					        	File newfile=new File(Config.BIGMAIL_OUT_DIR+UUID.randomUUID().toString()+".eml");			            	
								file.renameTo(newfile);
					        }
	                	}
	                	} catch(Exception e) {
			               	// The screen stays open with the text and photo, so the user can retry.
			               	e.printStackTrace();
			               	Toast.makeText(SocialMediaEntryActivity.this, "Could not queue the post.", Toast.LENGTH_SHORT).show();
			               	return;
			            }
	                } else if(mode==TWITTER_MODE) {
	                	// For Twitter, the OAuth token, the secret and the text are packed into a
	                	// line-based command and passed with the first argument Twitter.
	                	String command=String.format("token: %s\nsecret: %s\npost:\n%s\n",
	                			preferences.getString("twitter_oauth_token", null),
	                			preferences.getString("twitter_oauth_token_secret", null),
								usertext.getText().toString());
	                	Util.sendControlMessage("Twitter", command);			 
	                }
	                
	                // Reached after a queued post, and after a control message whether or not it
	                // could be queued.
	                SocialMediaEntryActivity.this.finish();
                }
            }
        });
	}

	/**
	 * Returns the same path for every capture, so each new camera shot overwrites the previous
	 * one. mkdir creates only the last directory level.
	 */
	private File getTempFile(Context context){
		// returns <external storage>/<package name>/image.tmp
		final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
		if(!path.exists()){
		path.mkdir();
		}
		return new File( path, "image.tmp" );
		}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes the Camera/Gallery picker, which otherwise stays up when the user comes back from
		// the launched activity.
		if(dialog!=null) dialog.dismiss();
		Log.d("@@@", "ON RESUME photo-->"+photo);
		// Shows the photo again after recreation, since onRestoreInstanceState runs before
		// onResume and refills the field.
		if(photo!=null) socmed_photo.setImageBitmap(photo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==CAMERA_REQUEST) {
			// A cancelled capture leaves photo and the preview untouched.
			if (resultCode == RESULT_OK) {
				File file=getTempFile(this);
	            try {
	            	ExifInterface exif = new ExifInterface(file.getAbsolutePath());
	            	// Orientation is read from the file's EXIF data, since the decoded bitmap does
	            	// not apply it.
	            	orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            	photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(file));
		            int rotate = 0;
	                // Only the three pure rotation tags map to an angle; normal, mirrored and
	                // transposed tags all leave rotate at 0.
	                switch(orientation) {
			            case ExifInterface.ORIENTATION_ROTATE_270:
		                    rotate = 270;
		                    break;
		                case ExifInterface.ORIENTATION_ROTATE_180:
		                    rotate = 180;
		                    break;
		                case ExifInterface.ORIENTATION_ROTATE_90:
		                    rotate = 90;
		                    break;
		            }
	                
	                Matrix matrix = new Matrix();
	                matrix.setRotate(rotate);
	                // For 90 or 270 degrees the new bitmap swaps width and height; for example,
	                // 1600x1200 becomes 1200x1600.
	                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);

	                // Resizing runs after rotation, so the target width applies to the upright
	                // image.
	                resizeImage();
	            	
	            	socmed_photo.setImageBitmap(photo);
	            } catch (Exception e) {
	               	e.printStackTrace();
	               	Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();  
	            }  
			}
		} else if(requestCode == ACTIVITY_SELECT_IMAGE) {
			if (resultCode == RESULT_OK) {
		         try {
		        	Uri selectedImage = data.getData();
		 	        String[] filePathColumn = {MediaStore.Images.Media.DATA};
	
		 	        // The gallery URI is resolved to a file path through the MediaStore DATA
		 	        // column, because ExifInterface and decodeFile here take a path.
		 	        Cursor cursor = getContentResolver().query(selectedImage,
		 	                filePathColumn, null, null, null);
		 	        cursor.moveToFirst();
	
		 	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		 	        String filePath = cursor.getString(columnIndex);
		 	        cursor.close();
		          	
		 	        	ExifInterface exif = new ExifInterface(filePath);
		            	orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		            	photo = BitmapFactory.decodeFile(filePath);
		            	int rotate = 0;
		                switch(orientation) {
				            case ExifInterface.ORIENTATION_ROTATE_270:
			                    rotate = 270;
			                    break;
			                case ExifInterface.ORIENTATION_ROTATE_180:
			                    rotate = 180;
			                    break;
			                case ExifInterface.ORIENTATION_ROTATE_90:
			                    rotate = 90;
			                    break;
			            }
		                
		                Matrix matrix = new Matrix();
		                matrix.setRotate(rotate);
		                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, false);

		                // Same order as the camera branch: rotate first, then resize, then
		                // preview.
		                resizeImage();
		            	socmed_photo.setImageBitmap(photo);
	            } catch (Exception e) {
	               	e.printStackTrace();
	               	Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();  
	            }  
			}
		}
	}

	private void resizeImage() {
		Log.d("@@@", "GOT ORIG PHOTO WIDTH -->"+photo.getWidth());
		Log.d("@@@", "GOT PHOTO HEIGHT -->"+photo.getHeight());
		Log.d("@@@", "GOT PHOTO ORIENTATION -->"+orientation);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT);
		// Resampling is on by default; with it off, only the quality round trip below changes the
		// bitmap.
		if(preferences.getBoolean("resample_images", true)) {
			String image_pixels=preferences.getString("image_pixels", "300");
			int w=Integer.parseInt(image_pixels);
			
			// resize down
			float scaleFactor=0;
			
			// figure out how much the width has to be scaled
			scaleFactor = (float)w/(float)photo.getWidth();

			Log.d("@@@", "scaleFactor -->"+scaleFactor);
			photo=Util.getResizedBitmap(photo, (int)(photo.getHeight() * scaleFactor), w);
			Log.d("@@@", "1 NEW SIZE w="+photo.getHeight() * scaleFactor+" h="+w);
			Log.d("@@@", "GOT NEW PHOTO WIDTH -->"+photo.getWidth());
		}

		try {			
			// Quality comes from an int preference, 85 by default.
			int image_quality=preferences.getInt("image_quality", 85);
			
			// round-trip through a temp JPEG to apply the configured quality
			File imagefile=File.createTempFile(UUID.randomUUID().toString(), ".jpg");
	        FileOutputStream fOut = new FileOutputStream(imagefile);
	        photo.compress(Bitmap.CompressFormat.JPEG, image_quality, fOut);
	        fOut.flush();
	        fOut.close();
	        
	        // Decoding the compressed file back makes the in-memory bitmap match a JPEG at that
	        // quality, so the preview shows the loss.
	        photo = BitmapFactory.decodeFile(imagefile.getPath());
	        
	        imagefile.delete();
		} catch (Exception e) {
           	// On failure, photo keeps the resized bitmap.
           	e.printStackTrace();
        }
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bitmap is Parcelable, so the attachment survives recreation such as a screen rotation;
        // mode is saved alongside it.
        if(photo!=null) outState.putParcelable("photo", photo);
        outState.putInt("mode", mode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // photo becomes null when none was saved.
        photo=savedInstanceState.getParcelable("photo");
        mode=savedInstanceState.getInt("mode");
    }
}
