/*
 * Holds the JSON that init writes and later commands read: a code plus keyHSM and keyBank, each
 * with an id and a public key string. Gson reads and writes the private fields directly, so the
 * field names are the JSON member names.
 */
package com.valmeza.ifaa.hsm.implement.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.valmeza.ifaa.hsm.implement.Common;

/**
 * 初始化结果: 导出的 PK.HSM 和 PK.BANK 及其密钥索引
 */
public class InitResult {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private int code = 0;
    /**
     * Gson builds the object through the implicit no-argument constructor, so a member missing
     * from the JSON keeps this empty Key.
     */
    private Key keyHSM = new Key();
    private Key keyBank = new Key();

    /**
     * 密钥索引及公钥
     */
    public static class Key {
        private String id;
        private String pk;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPk() {
            return pk;
        }

        public void setPk(String pk) {
            this.pk = pk;
        }
    }

    public Key getKeyHSM() {
        return keyHSM;
    }

    public Key getKeyBank() {
        return keyBank;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * @param json 初始化结果 json
     * @return InitResult, 解析失败返回 null
     */
    public static InitResult fromJson(String json) {
        try {
            InitResult initResult = GSON.fromJson(json, InitResult.class);
            // An explicit null for either key is rejected, so callers can call
            // getKeyBank().getPk() without a null check. Empty input makes Gson return null, and
            // that null is passed on unchanged.
            if (null != initResult && (null == initResult.keyHSM || null == initResult.keyBank)) {
                return null;
            }
            return initResult;
        } catch (JsonParseException e) {
            Common.hsmToolsLog.error("解析初始化结果失败 : " + e.getMessage());
            return null;
        }
    }
}
