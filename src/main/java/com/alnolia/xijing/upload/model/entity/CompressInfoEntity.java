/*
 * Plain holder for the result of compressing a video: the output path, progress, a failure message
 * and a success flag, with both text fields defaulting to empty.
 */
package com.alnolia.xijing.upload.model.entity;

public class CompressInfoEntity {
    public String path = "";          //压缩文件路径
    public int progress;              //压缩进度
    public String msg = "";           //压缩提示信息，一般用于失败时显示
    public boolean isSuccess;         //压缩是否成功
}
