/*
 * Runs an in-app camera: it opens the front or back camera, shows a portrait preview on a
 * SurfaceView, autofocuses on touch, and captures a rotated JPEG into the file cache. That file,
 * or an image picked through PhotoGalleryActivity, goes to CropImageActivity with the requested
 * ratio, or straight back to the caller when NO_CROP is set; the crop result is passed back too.
 * Handler message 1 starts the camera: it is queued 200 ms after onCreate and onResume, requeued
 * every 1500 ms while the preview fails, and removed in onPause. camera and isPreviewing are
 * shared by every path and reset together by stopCamera.
 */
package com.dalviza.avalable.ui.activity.m;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TakePhotoActivity extends BaseActivity implements SurfaceHolder.Callback {
    private final String TAG = "TakePhotoActivity";

    /**
     * These are request codes; TO_CROP also serves as the handler message sent after a capture.
     */
    final int PICK_FROM_FILE = 101;
    final int CROP_IMAGE = 102;
    final int TO_CROP = 103;
	private Camera camera;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Handler handler;
	
	boolean isFocus;
	
	boolean isPreviewing;
	
	/**
	 * Crop aspect ratio from the intent, 0 when absent, passed on to CropImageActivity unchanged.
	 */
	float ratioW; 
	float ratioH;
	
	/**
	 * Cache uri of the latest capture, read when the TO_CROP message is handled.
	 */
	Uri fileUri;
	
	/**
	 * Selects which camera opens. startCamera clears it when no front camera opens, and takePhoto
	 * picks its rotation from it.
	 */
	boolean isFront;
    /**
     * Only hides the switch button, so the facing chosen by FRONT cannot be changed here.
     */
    boolean isFixFront;
	boolean isNoCrop;
	boolean isSetCallback;
	
	String outputFile;
	
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		// Beeps and sets isFocus whether or not focusing succeeded. The player is released once the
		// beep ends.
		public void onAutoFocus(boolean success, Camera cam) {
			 final MediaPlayer mp = MediaPlayer.create(TakePhotoActivity.this, R.raw.camera_focus_beep);
			 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				 public void onCompletion(MediaPlayer player) {
					 player.release();
				 }
			 });
			 mp.start();
			 isFocus = true;
		}
	};
	
	/**
	 * Posted on touches of the preview. It does nothing while no preview runs, and autoFocus
	 * errors are only logged.
	 */
	final Runnable doAutoFocus = new Runnable() {
		public void run() {
			try {
				if (isPreviewing && camera != null) {
					camera.autoFocus(autoFocusCallback);
				}
			} catch (Exception e) {
				Log.d(TAG, e);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_take_photo);
		ratioW = getIntent().getFloatExtra("ratio_w",0);
		ratioH = getIntent().getFloatExtra("ratio_h",0);
		Log.i(TAG, "CROP_IMAGE ratio=" + ratioW + ":" + ratioH);
		isFront = getIntent().getBooleanExtra("FRONT", false);
		isFixFront = getIntent().getBooleanExtra("FIX_FRONT", false);
        isNoCrop = getIntent().getBooleanExtra("NO_CROP", false);
        if (isFixFront) {
            findViewById(R.id.buttonSwitchCamera).setVisibility(View.GONE);
        }
		surfaceView = (SurfaceView) findViewById(R.id.cameraPreview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				handler.post(doAutoFocus);
				return false;
			}
		});
		// Any message other than TO_CROP starts the camera; the code sends 1.
		handler = new Handler() {
			public void handleMessage(Message msg) {
			    switch (msg.what) {
                case TO_CROP:                        
                    toCropImage(fileUri);
                    break;
                default:
                    startCamera();
                    break;
                }
			};
		};
		showLoading();
		// Because this message is still pending, onResume does not queue a second start.
		handler.sendEmptyMessageDelayed(1, 200);
	}


	/**
	 * Releases the camera before the gallery opens; onActivityResult restarts it if the pick is
	 * cancelled. "ACTION_PICK" puts the gallery in single-pick mode, so it returns one path
	 * string.
	 */
	private void showGallery(){
        stopCamera();
        Intent intent = new Intent(this,PhotoGalleryActivity.class);
        intent.setAction("ACTION_PICK");
        APP().nextForResult(this, intent, PICK_FROM_FILE);
	}
	
	/**
	 * Leaves an already running preview alone. Otherwise it opens the wanted facing, falling back
	 * to the back camera, sets 640x480 pictures, zoom 5 and a 90 degree display turn, then binds
	 * the preview to the holder.
	 */
	private void startCamera(){
        showLoading();
	    if(!isPreviewing){
    	    try {
    	        if (isFront) {
    	            camera = openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    if (camera == null) {
                        camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                        isFront = false;
                    }
                } else {
                    camera = openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                }
    	        if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    // If the device rejects these parameters, it keeps its own and the preview
                    // still starts.
                    parameters.setPictureSize(640, 480);
                    parameters.setZoom(5);
                    try {
                        camera.setParameters(parameters);
                    } catch (RuntimeException e) {
                        Log.d(TAG, e);
                    }
                    camera.setDisplayOrientation(90);
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    isPreviewing = true;
                }
            } catch (Exception e) {
                Log.d(TAG, e);
            }
	    }
        dismissLoading();
        // Retry later if the preview could not be started
        if (!isPreviewing) {
            // Releases a camera that opened but failed later, so the retry can open it again.
            stopCamera();
            handler.sendEmptyMessageDelayed(1, 1500);
        }
	}
	
    /**
     * Any non-OK result, such as a cancelled gallery or crop, restarts the preview.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult = " + requestCode + ";" + RESULT_OK + ";" + data);
        if (resultCode != RESULT_OK) {
            startCamera();
        } else {
            switch (requestCode) {
            case PICK_FROM_FILE:
                try {
                    // The gallery returns a file path on a pick, or only a data uri when its
                    // camera path was used.
                    String path = data.getStringExtra(PhotoGalleryActivity.IMAGE_PART);
                    Uri mImageUri = null;
                    if(!empty(path)){
                        mImageUri = Utils.toFilePathToUri(path);
                    }else{
                        mImageUri = data.getData();
                    }
                    toCropImage(mImageUri);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
                break;
            case CROP_IMAGE:
                Intent backIntent = new Intent();
                backIntent.setData(data.getData());
                setResult(RESULT_OK, backIntent);
                APP().back(this);
                break;
            }
        }
	}
	
	/**
	 * Returns null if no camera has that facing or none can be opened. If several match, the first
	 * one that opens is returned.
	 */
	private Camera openCamera(int type) {
	    Camera camera = null;
	    // One CameraInfo is reused, and getCameraInfo overwrites it for each index. With zero
	    // cameras the loop is skipped and null is returned.
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	    int cameraCount = Camera.getNumberOfCameras();
	    for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
	        Camera.getCameraInfo(camIdx, cameraInfo);
	        if (cameraInfo.facing == type ) {
	            try {
	                camera = Camera.open(camIdx);
	                break;
	            } catch (RuntimeException e) {
	                Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
	            }
	        }
	    }
	    return camera;
	}
	/**
	 * Each release step has its own try, so one failure still lets the later steps run. The fields
	 * are cleared even when camera was already null.
	 */
	private void stopCamera() {
	    if (camera != null) {
            try {
                camera.autoFocus(null);
            } catch (Exception e) {
            }
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
            }
        }
        this.camera = null;
        isPreviewing = false;
	}
	
	/**
	 * With no open camera, the press only starts it, so a second press is needed to shoot.
	 * Otherwise the picture is taken inside a task run through APP().runTask.
	 */
	private void takePhoto(){
	    showLoading();
		if (camera == null) {
		    startCamera();
        }else {
            Runnable run = new Runnable() {
                public void run() {
                    camera.takePicture(null, null, null, new Camera.PictureCallback() {
                        public void onPictureTaken(byte[] data, Camera camera) {
                            try {
                                Bitmap thumb = BitmapFactory.decodeByteArray(data, 0, data.length);
                                Matrix matrix = new Matrix();
                                // Turns the sensor image to match the 90 degree preview. The front
                                // camera turns the other way, by -90.
                                if (isFront) {
                                    matrix.postRotate(-90);
                                } else {
                                    matrix.postRotate(90);
                                }
                                thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
                                // Saved at JPEG quality 100 as "temp" plus millis, with no
                                // extension.
                                File temp = new File(FileCache.getCachePath(TakePhotoActivity.this), "temp" + System.currentTimeMillis());
                                OutputStream os = new FileOutputStream(temp);
                                thumb.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                os.close();
                                fileUri = Utils.toFilePathToUri(temp.getPath());
                                // The crop step goes through the handler, so toCropImage runs on
                                // the main thread, where the handler was created.
                                handler.sendEmptyMessage(TO_CROP);
                            } catch (Exception e) {
                                Log.e(TAG, e);
                            }
                        }
                    });
                }
            };
            APP().runTask(run);
        }
	    
	}
	
	/**
	 * A null uri does nothing. CropImageActivity receives the uri both as data and as the
	 * "image_path" string, plus both ratio extras.
	 */
	private void toCropImage(Uri uri) {
        if (uri != null) {
            if (isNoCrop) {
                Intent intent = new Intent();
                intent.setData(uri);
                setResult(RESULT_OK, intent);
                APP().back(this);
            } else {
                Log.i(TAG, "toCropImage : " + ratioW + ":" + ratioH);
                dismissLoading();
                Intent intent = new Intent(TakePhotoActivity.this, CropImageActivity.class);
                intent.setData(uri);
                intent.putExtra("image_path", uri.toString());
                intent.putExtra("ratio_w", ratioW);
                intent.putExtra("ratio_h", ratioH);
                
                APP().nextForResult(this, intent, CROP_IMAGE);
            }
        }
    }
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null){
                camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error setting camera preview: " + (e == null ? "Error" : e.getMessage()) , e);
        }
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Needs both a surface and an open camera. The preview is stopped before it is bound again
        // to the changed surface.
        if (surfaceHolder.getSurface() == null) {
            return;
        }
        if(camera == null){
            return;
        }
        try {
        	camera.stopPreview();
        } catch (Exception e){
        }
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
       } catch (Exception e) {
           Log.d(TAG, "Error starting camera preview: " + (e == null ? "Error" : e.getMessage()) , e);
       }
    }

	@Override
    protected void onPause() {
        // Releases the camera and drops a pending start or retry before pausing; onResume starts
        // it again.
        handler.removeMessages(1);
        stopCamera();
        super.onPause();
    }
	/**
	 * Queues a start unless one is already pending, such as the one from onCreate on first launch.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    if (!handler.hasMessages(1)) {
	        handler.sendEmptyMessageDelayed(1, 200);
	    }
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonShowGallery:
			showGallery();
			break;
		case R.id.buttonTakePhoto:
			takePhoto();
			break;
        // Releases the current camera, flips the facing and reopens. If no front camera opens,
        // startCamera falls back to the back camera and clears isFront again.
        case R.id.buttonSwitchCamera:
            stopCamera();
            isFront = !isFront;
            startCamera();
            break;
		}
	}

    @Override
    protected String trackerCategory() {
        return "Take photo";
    }
}
