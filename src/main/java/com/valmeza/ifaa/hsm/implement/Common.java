/*
 * Shared definitions for the command-line tool: one logger fetched by the name hsmToolsLog that
 * the other classes write to, enums for the -t target, the -algorithm code and the machine status,
 * and a helper that logs a status.
 */
package com.valmeza.ifaa.hsm.implement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令行工具的公共定义: 日志、命令目标、密钥算法和加密机状态
 */
public class Common {

    public static final Logger hsmToolsLog = LoggerFactory.getLogger("hsmToolsLog");

    /**
     * 命令目标, -t local / -t tp
     */
    public enum COMMAND_TARGET {
        LOCAL(1),
        TP(2);

        private final int index;

        COMMAND_TARGET(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * 密钥算法, -algorithm 的取值: 1. RSA2048 , 2. ECC256
     */
    public enum ALGORITHM {
        RSA2048(1),
        ECC256(2),
        /**
         * Value 3 is not listed as an -algorithm choice above, but the key implementations use it
         * to index each keyID's AES master key.
         */
        AES128(3);

        private final int value;

        ALGORITHM(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 加密机状态
     */
    public enum HSMSTATUS {
        INITIALIZED,
        UNINITIALIZED,
        CHECK_STATUS_ERROR
    }

    /**
     * 向用户报告加密机状态
     *
     * @param status 加密机状态
     */
    public static void checkStatus(HSMSTATUS status) {
        hsmToolsLog.info("加密机状态 : " + status);
    }
}
