package com.garrera.sdk;

import android.support.v4.content.FileProvider;

/**
 * 用于应用文件分享
 * */
public class SGFileProvider extends FileProvider {
}
