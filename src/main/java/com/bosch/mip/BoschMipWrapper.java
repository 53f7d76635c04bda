/*
 * Java entry point to native road-sign recognition and communication libraries. Creating an
 * instance loads the shared libraries; the native methods then pass configuration, camera frames,
 * motion data and road signs to native code and return status objects or results. Every method
 * except the constructor and calculateBrightness is native. calculateBrightness is computed in
 * Java: it turns an NV21 camera frame into a mean luminance by compressing it to JPEG and decoding
 * it into a bitmap.
 */
package com.bosch.mip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.bosch.mip.data.AccelerationSet;
import com.bosch.mip.data.AppInformation;
import com.bosch.mip.data.CameraConfiguration;
import com.bosch.mip.data.ComDriveId;
import com.bosch.mip.data.ComError;
import com.bosch.mip.data.ComState;
import com.bosch.mip.data.CompleteRoadSign;
import com.bosch.mip.data.CountryCode;
import com.bosch.mip.data.DeviceInformation;
import com.bosch.mip.data.DeviceOrientation;
import com.bosch.mip.data.DeviceType;
import com.bosch.mip.data.DisplayLogicConfiguration;
import com.bosch.mip.data.MipError;
import com.bosch.mip.data.NetworkState;
import com.bosch.mip.data.RSRResult;
import com.bosch.mip.data.RoadSign;
import com.bosch.mip.data.RoadSignDisplayResponse;
import com.bosch.mip.data.RotationSet;
import com.bosch.mip.data.SDKLocation;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class BoschMipWrapper implements Serializable
{
    private static final long serialVersionUID = -561610187693376586L;
    public static int TYPE = 0;

	/**
	 * Loads the shared libraries in the listed order. The native methods are instance methods, so
	 * the libraries are always loaded before any of them can run. Loading an already loaded
	 * library again within the same class loader is ignored.
	 */
	public BoschMipWrapper()
	{
		System.loadLibrary("thrift");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("comstack");
		System.loadLibrary("bosch_mip_sdk");
	    System.loadLibrary("bosch_mip_sdk_wrapper");

	}
	
	// ComStack APIs
	public native ComError setComConfiguration(String serverURL, int portNumber, String customerID, int sendingInterval,
												AppInformation appInformation, DeviceInformation deviceInformation,
												DisplayLogicConfiguration displayLogic, NetworkState networkState, int extensionLevel);
	/**
	 * Com stack calls report their outcome through the returned ComError. getComInformation
	 * returns a ComState value instead, and getDriveId wraps its error in ComDriveId.
	 */
	public native ComError sendData(byte[] imageSnippet, int imageSnippetWidth, String rsr_data, int imageIndex, long roadSignID);
	public native ComError sendMotionData(AccelerationSet accelerationData, RotationSet rotationData, SDKLocation location);
	public native ComError setNetworkState(NetworkState networkState);
	public native ComError receiveRoadSignsInCircle(SDKLocation location, float circleRadius, Object callback, String dataType);
	public native ComError receiveRoadSignsInBoundryBox(SDKLocation topLeft, SDKLocation bottomRight, Object callback, String dataType);
	public native ComError sendRoadSign(CompleteRoadSign roadSign);
	public native ComError communicationStop();
	public native ComError forceSending();
	public native ComError communicationRestart();
	public native ComError newDrive(int driveInitializationType);
	public native ComError storeData();
	public native ComState getComInformation();
	public native ComDriveId getDriveId();
	
	// MipSdk APIs
	public native MipError setConfiguration(DeviceType deviceType, CameraConfiguration camConfig, CountryCode countryCode, float confidenceLimit, float maxDistanceLimit, boolean loggingEnabled);
    /**
     * Takes one camera frame with its width and height, plus position, speed, heading and per-axis
     * acceleration, rotation and gravity readings as separate floats, and returns an RSRResult.
     */
    public native RSRResult getRoadSigns(byte[] imageYUV, int width, int height, float latitude, float longitude, DeviceOrientation deviceOrientation, long timeStamp, 
    		  float speed, float heading, float accelX, float accelY, float accelZ, float rotX, float rotY, float rotZ, float gravX, float gravY, float gravZ, 
    		  boolean useCam, boolean useMotion, boolean useGPS, boolean useDisplay, boolean useBox, float confidence, float maxDistance, float minSpeed, float maxSpeed,
    		  int numRoadSigns, int sdfIndex, boolean isLogging, long rsrIndex);
	
    public native RoadSignDisplayResponse getRoadSignsToDisplay(SDKLocation currentLocation, SDKLocation discardLocation, RoadSign[] receivedRoadSigns, SDKLocation receivedLocation, RoadSign[] discardRoadSigns);


    /**
     * Returns mean luminance scaled to 0..1, with Rec. 601 weights applied per pixel. imageData must
     * be an NV21 frame of width by height.
     */
    public float calculateBrightness(byte[] imageData, int width,int height)
	{
	      float  meanBrightness = 0;
		  YuvImage yuvimage=new YuvImage(imageData,ImageFormat.NV21,width, height, null); 
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The NV21 frame is compressed to JPEG at quality 100 and decoded again, which yields
          // ARGB pixels without a manual colour conversion.
          yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
         Bitmap image = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
     	int srcHeight = image.getHeight();
		int srcWidth = image.getWidth();
		int[] bitmapArray = new int[srcHeight * srcWidth];
		image.getPixels(bitmapArray, 0, srcWidth, 1, 1, srcWidth-1, srcHeight-1);
			int R = 0;
			int G = 0;
			int B = 0;
	
			for (int i = 0; i < bitmapArray.length; i++) 
			{
				int value = bitmapArray[i];
				// Masks off the alpha byte and splits the ARGB int into channels. For example,
				// 0xFF336699 gives R 51, G 102, B 153, and a weighted sum of about 92.6.
				R = (value & 0xFF0000) >> 16;
				G = (value & 0x00FF00) >> 8;
				B = (value & 0x0000FF) >> 0;
	
				// The weights sum to 1, so a white pixel adds 255 and a black one adds 0. The
				// compound assignment narrows the double sum back to float.
				meanBrightness += (R * 0.299) + (G * 0.587) + (B * 0.114);
			}
			
		meanBrightness = meanBrightness / (bitmapArray.length);
	
		// Dividing the per-pixel average by 255 maps it into 0..1; for example, an average of
		// 127.5 becomes 0.5.
		meanBrightness = (float) (meanBrightness/255.0);   
		return  (meanBrightness);
	}
	
}
