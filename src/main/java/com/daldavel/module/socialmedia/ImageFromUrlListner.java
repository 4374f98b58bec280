package com.daldavel.module.socialmedia;

/**
 * Receives an image asked for through getUserImgFromUrl, with what jniResultPostImageFromUrl
 * receives; imgData is null when the download failed.
 */
public interface ImageFromUrlListner {
	void onResultImageFromUrl(String index, int imgType, byte[] imgData, int _width, int _height, int _type);
}
