/*
 * Distinct integer codes, 101 to 106, for decode, quit, preview-restart and result-return events.
 */
package com.milera.zxing.utils;

public class Constant {

	public static final int DECODE = 101;
	public static final int DECODE_FAILED = 102;
	public static final int DECODE_SUCCEEDED = 103; // 解码成功
	public static final int QUIT = 104;
	public static final int RESTART_PREVIEW = 105; // 重新开始预览
	public static final int RETURN_SCAN_RESULT = 106; // 成功后回到主界面
}
