package com.valmeza.ifaa.hsm.implement.model.json;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.utils.CommonUtils;

import java.nio.ByteBuffer;

/**
 * ifaa 服务器二级证书, 数据格式 (BASE64 编码) :
 * 证书数量 (4 字节) -> 证书算法 (4 字节) -> ifaa 格式公钥 (nLen->nData->eLen->eData) -> 对公钥的签名 (拼接后的证书才有)
 */
public class IFAAServerCert {

    private final String data;

    private IFAAServerCert(String data) {
        this.data = data;
    }

    /**
     * @return 证书数据的 BASE64 字符串
     */
    public String getData() {
        return data;
    }

    /**
     * 拼接服务器二级证书
     *
     * @param pubkeyHex ifaa 格式公钥, hex
     * @param signHex   ifaa 对公钥的签名, hex
     * @return 证书数据的 BASE64 字符串, 数据格式错误返回 null
     */
    public static String genIFAAServerCert(String pubkeyHex, String signHex) {
        byte[] pubkey = CommonUtils.hexStr2Bytes(pubkeyHex);
        byte[] sign = CommonUtils.hexStr2Bytes(signHex);
        if (null == pubkey || null == sign) {
            return null;
        }
        return joint(pubkey, sign);
    }

    /**
     * 用初始化结果中的 PK.BANK 生成 (未签名的) 服务器二级证书数据
     *
     * @param initJson 初始化结果 json
     * @return 证书数据的 BASE64 字符串, 失败返回 null
     */
    public static String genIFAAServerCertInfos(String initJson) {
        InitResult initResult = InitResult.fromJson(initJson);
        if (null == initResult || null == initResult.getKeyBank().getPk()) {
            Common.hsmToolsLog.error("初始化结果中没有 PK.BANK");
            return null;
        }
        return joint(CommonUtils.decryptBASE64(initResult.getKeyBank().getPk()), new byte[0]);
    }

    public static IFAAServerCert genIFAAServerCert(String ifaaServerCertInfos) {
        return new IFAAServerCert(ifaaServerCertInfos);
    }

    private static String joint(byte[] ifaaPubkey, byte[] sign) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + ifaaPubkey.length + sign.length);
        byteBuffer.put(CommonUtils.intToByteArray(1));
        byteBuffer.put(CommonUtils.intToByteArray(Common.ALGORITHM.RSA2048.getValue()));
        byteBuffer.put(ifaaPubkey);
        byteBuffer.put(sign);
        return CommonUtils.encryptBASE64(byteBuffer.array());
    }
}
