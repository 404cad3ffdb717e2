/*
 * Reads and writes whole files by path and logs each outcome. save replaces any existing content
 * and writes String data as UTF-8. get returns an empty array on failure, so callers cannot tell a
 * missing file from an empty one.
 */
package com.valmeza.ifaa.hsm.utils;

import com.valmeza.ifaa.hsm.implement.Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读写
 */
public class MyFile {

    /**
     * 保存数据到文件
     *
     * @return 是否保存成功
     */
    public static boolean save(String path, byte[] data) {
        try {
            Files.write(Paths.get(path), data);
            Common.hsmToolsLog.info("数据已保存到文件 : " + path);
            return true;
        } catch (IOException e) {
            Common.hsmToolsLog.error("保存文件失败 : " + path + ", " + e);
            return false;
        }
    }

    public static boolean save(String path, String data) {
        return save(path, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 读取文件内容
     *
     * @return 文件内容, 读取失败时返回空数组
     */
    public static byte[] get(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            Common.hsmToolsLog.error("读取文件失败 : " + path + ", " + e);
            return new byte[0];
        }
    }
}
