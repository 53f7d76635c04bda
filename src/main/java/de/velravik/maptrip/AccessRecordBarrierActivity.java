/*
 * Collects a camera photo, a note and the barrier's position, and posts them to a fixed upload
 * address when the send menu item is tapped. The position comes in as an intent extra in internal
 * coordinates and is converted once in onCreate to latitude and longitude strings. The photo comes
 * back from the camera intent as a bitmap, which is kept for the upload and also stored in the
 * media store. Only its Uri goes into the saved instance state, and after recreation onCreate
 * reloads the bitmap from it. Sending requires a bitmap, and the upload listener reports the
 * result with toasts.
 */
package de.velravik.maptrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.maptripapplib.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Activity for sending a new barrier including note and photo.
 */
public class AccessRecordBarrierActivity extends AppActivity {
    /**
     * Request code checked in onActivityResult to recognise the camera result.
     */
    private final int CAMERA_INTENT_REQUEST_CODE = 1;

    /**
     * The bitmap that is uploaded; null until a photo is taken or restored, and sending is refused
     * while it is null.
     */
    private Bitmap mBarrierImageJpg;

    private ImageView mImageRecordPhoto;
    private LinearLayout mLayoutTakePicture;
    private TextView mTextRecordPhotoHint;
    private TextView mEditBarreirNote;

    private final String IMAGE_ID = "save_image";
    private final String MERCATORX_ID = "save_x";
    private final String MERCATORY_ID = "save_y";
    private Uri mImageUri;
    /**
     * Remain empty when no position extra arrives, so the message then carries blank coordinates.
     */
    private String mPosLatitude = "";
    private String mPosLongitude = "";

    private String mPostUrl = "https://staging.barrier-gateway.example/EMailGateway/upload.do";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.access_record_barrier_view);

        mImageRecordPhoto = (ImageView) findViewById(R.id.access_record_image);
        mLayoutTakePicture = (LinearLayout) findViewById(R.id.take_image_layout);
        mTextRecordPhotoHint = (TextView) findViewById(R.id.access_record_image_text);
        mEditBarreirNote = (TextView) findViewById(R.id.access_record_text_edit);

        mLayoutTakePicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_INTENT_REQUEST_CODE);
            }
        });

        // After recreation, the photo is reloaded from the media store and shown again.
        if (savedInstanceState != null && savedInstanceState.containsKey(IMAGE_ID)) {
            mImageUri = (Uri)savedInstanceState.getParcelable(IMAGE_ID);
            setBarrierImageJpg(mImageUri);
            showImage(mImageUri);
        }

        if (getIntent().hasExtra("position")) {
            Position barrierPosMercator = (Position) getIntent().getExtras().getSerializable("position");

            if (barrierPosMercator != null) {
                // Double.toString gives plain decimal degrees such as "50.7374".
                Position barrierPoseWgs = Projection.internalCoordinatesToWGS84(barrierPosMercator);
                mPosLatitude = Double.toString(barrierPoseWgs.getLatitude());
                mPosLongitude = Double.toString(barrierPoseWgs.getLongitude());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only written when a photo exists, matching the containsKey check in onCreate.
        if (mImageUri != null) {
            savedInstanceState.putParcelable(IMAGE_ID, mImageUri);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stores the bitmap in the shared media store and returns its Uri so it can be saved in the
     * instance state. The quality argument is ignored: compression always uses 100, and the
     * compressed bytes are not used. insertImage may return null, and null is then returned.
     */
    private Uri convertToJpg(Context inContext, Bitmap inImage, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);

        return path != null ? Uri.parse(path) : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_INTENT_REQUEST_CODE && resultCode == RESULT_OK) {
            // Without an output Uri, the capture intent returns its picture as a Bitmap in the
            // "data" extra.
            if (data.hasExtra("data")) {
                mBarrierImageJpg = (Bitmap) data.getExtras().get("data");

                mImageUri = convertToJpg(this, mBarrierImageJpg, 10);

                showImage(mImageUri);
            }
        }
    }

    /**
     * Shows the photo and hides the hint text that asks for one.
     */
    private void showImage(Uri imageUri) {
        if (mImageRecordPhoto != null) {
            mImageRecordPhoto.setImageURI(imageUri);
            mImageRecordPhoto.setVisibility(View.VISIBLE);
        }

        if (mTextRecordPhotoHint != null) {
            mTextRecordPhotoHint.setVisibility(View.GONE);
        }
    }

    /**
     * Failures are only printed and mBarrierImageJpg keeps its old value, so sending then shows
     * the no-image toast.
     */
    private void setBarrierImageJpg(Uri imageUri) {
        try {
            mBarrierImageJpg = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MaptripApplication.getMapActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_send) {

            if (mBarrierImageJpg != null) {
                DownloadListener downloadListener = new DownloadListener() {

                    @Override
                    public void downloadStarted() {
                    }

                    @Override
                    public void downloadProgress(long currentBytes, long maxBytes) {
                    }

                    @Override
                    public void downloadFinished(String httpResponse, Object pSender) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.access_barrier_sent),
                                Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(AccessRecordBarrierActivity.this, MaptripApplication.getMapActivity());
                        startActivity(intent);
                    }

                    @Override
                    public void downloadError(int desc, Object pSender) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT).show();
                    }
                };

                DownloadTask download = new DownloadTask(downloadListener);
                // Posts no extra form fields (empty map), only the bitmap and the text from
                // createMessageText.
                download.sendAccessPost(null, mPostUrl, new HashMap<String, String>(), mBarrierImageJpg, createMessageText());
            } else {
                Toast.makeText(this,
                        getString(R.string.access_barrier_no_image),
                        Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.acces_record_barrier, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds the message body, e.g. "Latitude: 50.1\nLongitude: 7.2\nNote: \n" followed by the
     * note text as typed.
     */
    public String createMessageText() {
        StringBuffer result = new StringBuffer();

        result.append("Latitude: ");
        result.append(mPosLatitude);
        result.append("\n");

        result.append("Longitude: ");
        result.append(mPosLongitude);

        result.append("\n");

        result.append("Note: \n");
        result.append(mEditBarreirNote.getText().toString());

        return result.toString();
    }
}
