package com.lorrelio.manly_pro.main.fragment.double_list.adapter;

/**
 * 素材下载回调的接口
 */
public interface DownloadCallback {
	void onStart();

	/**
	 *
	 * @param progress a float from 0 to 1
	 */
	void onProgress(float progress);

	void onFinished(String path);

}
