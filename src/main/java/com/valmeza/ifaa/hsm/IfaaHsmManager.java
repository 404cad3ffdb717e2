/*
 * Generates, checks and uses keys stored under a key index, with each key picked by an algorithm
 * code; a static factory returns either a local or a TP subclass. Subclasses supply the per-key
 * operations, while the concrete init and checkHsmStatus are built only from checkStatus and
 * generateKey. In model "0" one index holds three keys (AES128, ECC256 and RSA2048); in model "1"
 * it holds only the RSA2048 key. checkHsmStatus sorts an index into fully set up, empty or partly
 * filled, and init stops if any key it would create already exists.
 */
package com.valmeza.ifaa.hsm;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.common.IfaaHsmManagerLocalImpl;
import com.valmeza.ifaa.hsm.implement.model.json.InitResult;
import com.valmeza.ifaa.hsm.implement.tp.IfaaHsmManagerTPImpl;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.RSA2048;

public abstract class IfaaHsmManager {
    /**
     * 按实现类型返回实例
     *
     * @param target 实现类型 (本地和加密机)
     * @return IfaaHsmManager
     */
    public static IfaaHsmManager getInstance(int target) {
        // Passes a null configPath; only the TP branch forwards configPath, so a TP instance built
        // this way gets null.
        return getInstance(target, null);
    }

    /**
     * 按实现类型返回实例，加密机实现使用 configPath 配置
     *
     * @param target     具体的实现类标识
     * @param configPath 加密机配置文件路径
     * @return IfaaHsmManager，不支持的类型返回 null
     */
    public static IfaaHsmManager getInstance(int target, String configPath) {
        Common.hsmToolsLog.debug("target = " + target);
        IfaaHsmManager ifaaHsmManager = null;
        // The target is matched against the enum indices; any other value is logged and null is
        // returned, so callers must check for null before use.
        if (target == Common.COMMAND_TARGET.LOCAL.getIndex()) {
            ifaaHsmManager = new IfaaHsmManagerLocalImpl();
        } else if(target == Common.COMMAND_TARGET.TP.getIndex()) {
            ifaaHsmManager = new IfaaHsmManagerTPImpl(configPath);
        } else {
            Common.hsmToolsLog.error("不支持IfaaHsmManager实现 : target = " + target);
        }

        return ifaaHsmManager;
    }

    /**
     * 生成对应索引密钥
     *
     * @param keyID     密钥索引
     * @param algorithm 密钥算法
     * @return 公钥，失败返回 null
     */
    public abstract String generateKey(String keyID, int algorithm);

    /**
     * 判断密钥是否已存在
     *
     * @param keyID     密钥索引
     * @param algorithm 密钥算法
     * @return 是否已存在
     */
    public abstract boolean checkStatus(String keyID, int algorithm);

    /**
     * 计算签名
     *
     * @param keyID     密钥索引
     * @param algorithm 密钥算法
     * @param data      数据
     * @return 签名
     */
    public abstract byte[] sign(String keyID, int algorithm, byte[] data);

    /**
     * 验证签名
     *
     * @param keyID     密钥索引
     * @param algorithm 密钥算法
     * @param sign      签名
     * @param data      数据
     * @return 验证结果
     */
    public abstract boolean verify(String keyID, int algorithm, byte[] sign, byte[] data);



    /**
     * 用外部公钥验证签名
     *
     * @param keyID     密钥索引
     * @param pubKey    外部公钥
     * @param algorithm 密钥算法
     * @param sign      签名
     * @param data      数据
     * @return 验证结果
     */
    public abstract boolean verifyDevice(String keyID, String pubKey, int algorithm, byte[] sign, byte[] data);


    /**
     * 结合设备公钥对 ifaaPrikey 和 key 重新加密
     *
     * @param keyID           密钥索引
     * @param devicePubKeyHex 设备公钥
     * @param ifaaPrikey      ifaa 私钥
     * @param key             加密密钥
     * @return 加密结果
     */
    public abstract String reencryptDevicePubKey(String keyID, String devicePubKeyHex, String ifaaPrikey, String key);

    /**
     * 创建并返回对应的索引及公钥数据<br>
     * @param keyID 要创建关联的密钥索引
     * @param model 操作模式：0：域内模式，1：混合模式
     * @return InitResult 的 json；密钥已存在或生成失败时返回 null
     */
    public String init(String keyID, String model) {
        // initResult is filled only inside the two model branches; for any other model, including
        // null, nothing is generated and the JSON of an empty InitResult is returned rather than
        // null.
        InitResult initResult = new InitResult();
        String pubKey = null;

        if ("0".equals(model)) {

            //判断 密钥是否已经存在
            if (checkStatus(keyID, Common.ALGORITHM.AES128.getValue())) {
                Common.hsmToolsLog.error("MK.SHM 已经存在, keyID = " + keyID);
                return null;
            }

            //判断 密钥是否已经存在
            if (checkStatus(keyID, Common.ALGORITHM.ECC256.getValue())) {
                Common.hsmToolsLog.error("SK.HSM 已经存在, keyID = " + keyID);
                return null;
            }


            //判断 密钥是否已经存在
            if (checkStatus(keyID, Common.ALGORITHM.RSA2048.getValue())) {
                Common.hsmToolsLog.error("SK.BANK 已经存在, keyID = " + keyID);
                return null;
            }

            /****************************************************** 生成 MK.HSM ******************************************************/
            pubKey = generateKey(keyID, Common.ALGORITHM.AES128.getValue());
            // Nothing is undone on a later failure: if ECC256 generation fails after AES128
            // succeeded, the AES key stays, a second init stops at the first check, and
            // checkHsmStatus reports CHECK_STATUS_ERROR.
            if (null == pubKey) {
                Common.hsmToolsLog.error("错误 : 生成 MK.HSM 失败");
                return null;
            } else Common.hsmToolsLog.info("生成 MK.HSM 成功, pubKey = " + pubKey);


            /**************************************************** 生成 SK.HSM & pubKey_HSM ****************************************************/
            //生成 SK.HSM
            pubKey = generateKey(keyID, Common.ALGORITHM.ECC256.getValue());
            if (pubKey == null) {
                Common.hsmToolsLog.error("错误 : 生成 SK.HSM 失败");
                return null;
            }

            //返回Key信息
            initResult.getKeyHSM().setId(keyID);
            // The ECC256 public key goes into keyHSM exactly as generateKey returned it, with no
            // format conversion.
            initResult.getKeyHSM().setPk(pubKey);
            Common.hsmToolsLog.info("生成 SK.HSM 并导出 PK.HSM 成功, pubKey" + pubKey);


            /**************************************************** 生成 SK.BANK & pubKey_BANK ****************************************************/
            //生成 SK.BANK & pubKey_BANK
            pubKey = generateKey(keyID, Common.ALGORITHM.RSA2048.getValue());
            if (pubKey == null) {
                Common.hsmToolsLog.error("错误 : 生成 SK.BANK 失败");
                return null;
            }
            // The raw RSA public key is logged at debug level before it is converted, so both
            // forms can be compared in the log.
            Common.hsmToolsLog.debug("org pubKey = " + pubKey);

            //pubkey转Ifaa格式
            initResult.getKeyBank().setId(keyID);
            // getIfaaPubKeyB64 turns the generated RSA key into IFAA-format bytes, and in domain
            // mode those bytes are exported as Base64.
            String ifaaPubkeyBase64 = CommonUtils.encryptBASE64(RSA2048.getIfaaPubKeyB64(pubKey));
            initResult.getKeyBank().setPk(ifaaPubkeyBase64);
            Common.hsmToolsLog.info("生成 SK.BANK 并导出 PK.BANK 成功, pubKey = " + pubKey);
        }
        else if ("1".equals(model)) {

            //判断 密钥是否已经存在
            if (checkStatus(keyID, Common.ALGORITHM.RSA2048.getValue())) {
                Common.hsmToolsLog.error("SK.BANK 已经存在, keyID = " + keyID);
                return null;
            }


            /**************************************************** 生成 SK.BANK & pubKey_BANK ****************************************************/
            //生成 SK.BANK & pubKey_BANK
            pubKey = generateKey(keyID, Common.ALGORITHM.RSA2048.getValue());
            if (pubKey == null) {
                Common.hsmToolsLog.error("错误 : 生成 SK.BANK 失败");
                return null;
            }
            Common.hsmToolsLog.debug("org pubKey = " + pubKey);
            Common.hsmToolsLog.debug("ifaa pubKey base64 = " + CommonUtils.encryptBASE64(RSA2048.getIfaaPubKeyB64(pubKey)));
            Common.hsmToolsLog.debug("ifaa pubKey hex = " + CommonUtils.byte2HexStr(RSA2048.getIfaaPubKeyB64(pubKey)));

            //pubkey转Ifaa格式
            initResult.getKeyBank().setId(keyID);
            // Mixed mode exports the same IFAA-format key as a hex string.
            String ifaaPubkeyHex = CommonUtils.byte2HexStr(RSA2048.getIfaaPubKeyB64(pubKey));
            initResult.getKeyBank().setPk(ifaaPubkeyHex);
            Common.hsmToolsLog.info("生成 SK.BANK 并导出 PK.BANK 成功, pubKey = " + pubKey);
        }

        // In model "0" the JSON carries both keyHSM and keyBank; in model "1" only keyBank is
        // filled.
        return initResult.toJson();
    }


    /**
     * checkHsmStatus
     *
     * @param keyID key索引
     * @param model 操作模式 0：域内模式   1：混合模式
     * @return HSMSTATUS
     */
    public Common.HSMSTATUS checkHsmStatus(String keyID, String model) {
        // Every branch below assigns status, so this method never returns null.
        Common.HSMSTATUS status = null;
        if ("0".equals(model)) {
            //判断 密钥是否已经存在
            boolean isMkKeyExist = checkStatus(keyID, Common.ALGORITHM.AES128.getValue());
            // These checks run in a different order from init (RSA before ECC); this has no effect
            // because only the three booleans are combined.
            boolean isBankKeyExist = checkStatus(keyID, Common.ALGORITHM.RSA2048.getValue());
            boolean isHsmKeyExist = checkStatus(keyID, Common.ALGORITHM.ECC256.getValue());

            Common.hsmToolsLog.info((isMkKeyExist ? "MK.HSM 已经存在" : "MK.HSM 不存在") + ";  keyID = " + keyID);
            Common.hsmToolsLog.info((isBankKeyExist ? "SK.BANK 已经存在" : "SK.BANK 不存在") + ";  keyID = " + keyID);
            Common.hsmToolsLog.info((isHsmKeyExist ? "SK.HSM 已经存在" : "SK.HSM 不存在") + ";  keyID = " + keyID);
            // Three outcomes: all keys present gives INITIALIZED, none present gives
            // UNINITIALIZED, and any mix gives CHECK_STATUS_ERROR; for example, an AES key with no
            // RSA or ECC key is an error.
            if (isMkKeyExist && isBankKeyExist && isHsmKeyExist) {
                Common.hsmToolsLog.info("对应密钥索引已存在密钥,加密机已经初始化或者更换索引尝试;  keyID = " + keyID);
                status = Common.HSMSTATUS.INITIALIZED;
            } else if (!isMkKeyExist && !isBankKeyExist && !isHsmKeyExist) {
                Common.hsmToolsLog.info("对应的密钥索引不存在密钥，可以进行加密机初始化工作;  keyID = " + keyID);
                status = Common.HSMSTATUS.UNINITIALIZED;
            } else {
                Common.hsmToolsLog.info("该密钥索引不可用，请更换密钥索引;  keyID = " + keyID);
                status = Common.HSMSTATUS.CHECK_STATUS_ERROR;
            }
        } else if ("1".equals(model)) {
            //判断 密钥是否已经存在
            boolean isBankKeyExist = checkStatus(keyID, Common.ALGORITHM.RSA2048.getValue());
            Common.hsmToolsLog.info((isBankKeyExist ? "SK.BANK 已经存在" : "SK.BANK 不存在") + ";  keyID = " + keyID);
            if (isBankKeyExist) {
                Common.hsmToolsLog.info("对应密钥索引已存在密钥,加密机已经初始化或者更换索引尝试;  keyID = " + keyID);
                status = Common.HSMSTATUS.INITIALIZED;
            } else if (!isBankKeyExist) {
                Common.hsmToolsLog.info("对应的密钥索引不存在密钥，可以进行加密机初始化工作;  keyID = " + keyID);
                status = Common.HSMSTATUS.UNINITIALIZED;
            }
        } else {
            // Any model other than "0" or "1" lands here, including null, because "0".equals(null)
            // is false.
            Common.hsmToolsLog.error("仅支持 域内和混合两种模式，请检查输入的模式是否正确 model=" + model);
            status = Common.HSMSTATUS.CHECK_STATUS_ERROR;
        }
        return status;
    }

}
