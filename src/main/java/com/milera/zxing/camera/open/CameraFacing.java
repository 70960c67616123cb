/*
 * Which side of the device a camera faces.
 */
package com.milera.zxing.camera.open;

public enum CameraFacing {
	BACK, FRONT;
}
