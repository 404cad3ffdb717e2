package com.valmeza.ifaa.hsm.utils;

import java.nio.ByteBuffer;

import org.apache.commons.codec.binary.Base64;

/**
 * 编码转换等公共方法
 */
public class CommonUtils {

    /**
     * BASE64 编码
     *
     * @param data 数据
     * @return BASE64 字符串, data 为 null 时返回 null
     */
    public static String encryptBASE64(byte[] data) {
        if (null == data) {
            return null;
        }
        return Base64.encodeBase64String(data);
    }

    /**
     * BASE64 解码, 忽略非 BASE64 字符
     *
     * @param base64 BASE64 字符串
     * @return 数据, base64 为 null 时返回 null
     */
    public static byte[] decryptBASE64(String base64) {
        return Base64.decodeBase64(base64);
    }

    public static String byte2HexStr(byte[] data) {
        return HexUtil.encodeHexStr(data);
    }

    public static byte[] hexStr2Bytes(String hex) {
        return HexUtil.decodeHex(hex.toCharArray());
    }

    public static String b64ToHex(String base64) {
        return byte2HexStr(decryptBASE64(base64));
    }

    public static String strArrToString(String[] strArr) {
        return String.join(" ", strArr);
    }

    public static boolean isBlank(String str) {
        return null == str || str.trim().isEmpty();
    }

    /**
     * int 转 4 字节 (大端)
     */
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * 4 字节 (大端) 转 int
     */
    public static int byteArrayToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }
}
