// Stand-in for the FFmpegAndroid library (not served): thrown when FFmpeg cannot run on the device.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
