/*
 * Mutable bean holding camera parameters: focal length, imager width, maximum photo resolution
 * along X and pixel type. BoschMipWrapper.setConfiguration takes it as an argument. The fields are
 * package-private, so other classes in this package can read them directly.
 */
package com.bosch.mip.data;

public class CameraConfiguration {

	float focalLengthX;
	float imagerWidthX;
	int maxPhotoResolutionX;
	PixelType pixelType;

	public CameraConfiguration()
	{
	}
	
	public CameraConfiguration(float focalLengthX, float imagerWidthX, int maxPhotoResolutionX, PixelType pixelType)
	{
		this.focalLengthX = focalLengthX;
		this.imagerWidthX = imagerWidthX;
		this.maxPhotoResolutionX = maxPhotoResolutionX;
		this.pixelType = pixelType;
	}
	
	public float getFocalLengthX() 
	{
		return focalLengthX;
	}

	public void setFocalLengthX( float focalLengthX )
	{
		this.focalLengthX = focalLengthX;
	}

	public float getImagerWidthX()
	{
		return imagerWidthX;
	}

	public void setImagerWidthX( float imagerWidthX )
	{
		this.imagerWidthX = imagerWidthX;
	}

	public int getMaxPhotoResolutionX()
	{
		return maxPhotoResolutionX;
	}

	public void setMaxPhotoResolutionX( int maxPhotoResolutionX )
	{
		this.maxPhotoResolutionX = maxPhotoResolutionX;
	}

	public PixelType getPixelType()
	{
		return pixelType;
	}

	public void setPixelType( PixelType pixelType ) 
	{
		this.pixelType = pixelType;
	}

	/**
	 * pixelType must be set before calling this; after the no-arg constructor it is null and the
	 * toString call on it throws NullPointerException.
	 */
	public String toString() {
		
		return "focalLengthX = " + this.focalLengthX + ", " + "imagerWidthX = " + this.imagerWidthX + ", " +
								"maxPhotoResolutionX = " + this.maxPhotoResolutionX + ", " + "pixelType = " + this.pixelType.toString();
	}
}
