/*
 * Thin wrapper over Commons Codec hex. decodeHex logs and returns null for odd-length input or
 * non-hex characters, and encodeHexStr produces lowercase digits.
 */
package com.valmeza.ifaa.hsm.utils;

import com.valmeza.ifaa.hsm.implement.Common;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 十六进制编解码
 */
public class HexUtil {

    /**
     * @param hex 十六进制字符
     * @return 数据, 格式错误时返回 null
     */
    public static byte[] decodeHex(char[] hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            Common.hsmToolsLog.error("十六进制数据格式错误 : " + e.getMessage());
            return null;
        }
    }

    public static String encodeHexStr(byte[] data) {
        return Hex.encodeHexString(data);
    }
}
