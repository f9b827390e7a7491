/*
 * Holds the progress of one download: file name, total and downloaded sizes, percent, target path
 * and whether it is running.
 */
package com.cydetra.v5game.vo;

public  class DownloadVo  {

	public String fileName = "";// 文件名称
	public long fileSize = 0;// 文件大小
	public long downloadSize = 0;// 已下载大小
	public int percent = 0;// 下载进度百分比(%)
	public String fileDirectory;// 文件存放地址
	public boolean isMemory;// 是否安装至手机内存
	public boolean isRunning = false;// 是否正在执行中
}
