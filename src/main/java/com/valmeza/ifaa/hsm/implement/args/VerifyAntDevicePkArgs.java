/*
 * Tests whether an encrypted device public key can be re-encrypted by the HSM and then used to
 * verify a known signature. doMain parses the options into this object and passes the -antpk data
 * and the -otpk value to reencryptDevicePubKey. It then feeds the returned key to verifyDevice
 * together with a fixed signature and hash decoded from the two Base64 constants. The outcome goes
 * to both the log and standard output.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;

import org.apache.commons.codec.binary.Base64;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class VerifyAntDevicePkArgs {

    /**
     * Fixed Base64 test data that is decoded only at the verifyDevice call: this constant is
     * passed as the signature, the next one as the hash.
     */
    private final String XIAOMI_6_SIGN_BASE64 = "kYPV2lSNi4Iice6nr3yAgby4TYYRigefB3yzQ4HOap9iBG+1lrYF4uiyQznzXLQ1HeMqqClMunbf5H6MS2uPNYu6wMA6BMhXHhSt5tTuc+Ktf58btg+0UQ2ATTU/yz2e2v27fH3wamyeROAeCZuEOcZXV8zuwsLZKMn/otLHDnuFvLhElPhM70wPnBp63yNJt7fwc2wC0qJYgZ7T3Z/R0OY7gM5nmtCyUH171fla/ew58/rJMQBr8o6aoWeCcHmnOAl993EcvVTh2fJIIBTm6EwDvxlbLYC/lxHCBHTfmBjXHpI6XvB14XX9ffF+9tDmubcunNOOoZ18OBmmn33m/A==";
    private final String XIAOMI_6_HASH_BASE64 = "MDEwDQYJYIZIAWUDBAIBBQAEIBO+UkM74uNZFpjSGGtb0BxUVkgBx8PmWdrQyCk8aphz";

    @Option(
            name = "-t",
            usage = "命令目标，可以是如下值: local    tp",
            required = true
    )
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.TP;

    /**
     * This option has no usable default. The same index is given to reencryptDevicePubKey in both
     * of its key positions and again to verifyDevice.
     */
    @Option(
            name = "-k",
            usage = "加密机对称密钥索引 ",
            required = true
    )
    public String keyIndex = null;

    @Option(
            name = "-config",
            usage = "配置文件地址, String",
            required = false
    )
    public String configPath = null;


    @Option(
            name = "-antpk",
            usage = "转加密的设备公钥",
            required = true
    )
    public String encryptedDevicePubkeyBase64 = null;

    @Option(
            name = "-otpk",
            usage = "转加密的设备公钥",
            required = true
    )
    public String otPK = null;


    public void doMain(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);


            // The encrypted key from -antpk is not used directly; only the string this call
            // returns is used for verification below.
            String renDeviceKey = ifaaHsmManager.reencryptDevicePubKey(keyIndex, encryptedDevicePubkeyBase64, keyIndex, otPK);


            // The algorithm is fixed to RSA2048 here for whatever key is supplied, so a key of
            // another type is checked as RSA2048.
            boolean result = ifaaHsmManager.verifyDevice(keyIndex, renDeviceKey, Common.ALGORITHM.RSA2048.getValue(), Base64.decodeBase64(XIAOMI_6_SIGN_BASE64), Base64.decodeBase64(XIAOMI_6_HASH_BASE64));


            if (result)  {
               Common.hsmToolsLog.info("设备公钥正确性 成功 (用设备公钥) :)");
                System.out.println("设备公钥正确性 成功 (用设备公钥) :)");
            } else {
               Common.hsmToolsLog.info("设备公钥正确性 失败 (用设备公钥) :(");
                System.out.println("设备公钥正确性 失败 (用设备公钥) :(");
            }

        } catch (CmdLineException e) {
           Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
           Common.hsmToolsLog.error(e.getMessage());

            e.printStackTrace();
            parser.printUsage(System.err);
        }
    }


    public void help() {

        System.out.println("测试项 ： 蚂蚁传递过来的公钥是否可以正常的验签设备");
        System.out.println("如 : Java -jar HSM-Tools.jar verifyAntDevicePk -t tianan -k 1 -config ./cacipher.ini -antPK eo8VzCj2JomLcFO42iU2NcG5cXaUpXJeIz2iQ..qwww");
        System.out.println();

        CmdLineParser parser = new CmdLineParser(this);

        parser.printUsage(System.out);
        System.out.println();

        System.out.println("此命令的作用是测试加密机在解密公钥数据后再用 MK.HSM 加密后导出的数据是否正确，" +
                "并且再用导出的公钥数据进行验签是否正确，执行此命令的前提是加密机已经正常初始化，命令信息解释如下：");
        System.out.println("   -t 必填，指定命令所支持的实现类型\n" +
                "   -k 必填，加密机转加密机对应的密钥索引\n" +
                "   -config 必填，指定加密机对应配置文件的路径\n" +
                "   -otpk 必填，蚂蚁导出加密设备公钥对应的otpk\n" +
                "   -antPK 必填，从蚂蚁导出的设备公钥数据");


    }

}
