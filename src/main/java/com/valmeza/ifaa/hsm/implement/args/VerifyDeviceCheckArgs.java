package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.model.json.IFAADeviceCert;
import com.valmeza.ifaa.hsm.implement.model.json.InitResult;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.Hash;
import com.valmeza.ifaa.hsm.utils.MyFile;
import com.valmeza.ifaa.hsm.utils.RSA2048;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 *
 * java -jar HSM-Tools.jar VerifyDeviceCheck -t [ local ]( hsm ) -i PK.HSM
 *
 * 测试加密机解密公钥数据过程
 *
 */
public class VerifyDeviceCheckArgs {

    @Option(name = "-t", usage = "命令目标，可以是如下值: local    tp", required = true)
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.LOCAL;


    @Option(name = "-i", usage = "传入初始化产生的数据, 用来获取 PK.HSM ", required = true)
    public String inputPath = null;

    @Option(name = "-config", usage = "配置文件地址, String", required = false)
    public String configPath = null;

    /**
     * Reads the init result, re-encrypts the device public key under the key group, signs fixed
     * content, then asks the HSM to verify the signature with that key.
     */
    public void doMain(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            String initDataJson = new String(MyFile.get(inputPath));

            if (CommonUtils.isBlank(initDataJson)) {
                Common.hsmToolsLog.error("输入文件 \'" + inputPath + "\' 文件内容为空");
                return;
            }

            InitResult initResult = InitResult.fromJson(initDataJson);

            if (null == initResult) {
                Common.hsmToolsLog.error("反序列化 initDataJson 失败, initDataJson = " + initDataJson);
                return;
            }

            // configPath may be null because -config is optional. The target's index selects the
            // implementation.
            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);

            String keyID = initResult.getKeyHSM().getId();

            // The device public key is built from the key group's pk in the init data and a fixed
            // base64 key. It is then re-encoded to base64 for reencryptDevicePubKey.
            byte[] encryptPubkeyBuff = IFAADeviceCert.getEncryptPubkey(initResult.getKeyHSM().getPk(),
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqLEjt80ULzYQFOofvZz5ccRc8UKTJpNdLg5G3uRAiwBN6uJUt+b1s7+SZd24g2cqNxqpRIs0bhPs0/2y23QFvJcXvDCLmW/I7cKj39MIXOLBHUMnsPmDkbk6Eg7B8FenARcRoNalYOlN6Riy6Ij/IjVHws65GSGGKGon2l2vUtTfRoQmuIWsyE0rJnV3pgicZUxbYmkx8an4qZ/DPesMtTfh+rcm/ARMyGHjWvhGKqVYbmy8vvl2emi5Ksot5pfFYhOVfHdoFRUCMa6CbqEr74NqWYS0l1KMXCN8JXc/p78L65I18+Wp9bHRPWn8WmJkua9GRHnBgvTcfuJRMSsJIQIDAQAB");
            String encryptPubkeyBase64 = CommonUtils.encryptBASE64(encryptPubkeyBuff);

            // The same keyID is the source and the target key group. A null result is the only
            // failure signal from this step.
            String mkHsmEncryptPubkeyBase64 = ifaaHsmManager.reencryptDevicePubKey(keyID, encryptPubkeyBase64, keyID,
                    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJpWozHVVyIt1t/xy7xrygy3CVGD7nbbCka55TJmhoh0bFL8GcpRs7D6Ta+O973Su6PvQDaKTX/HdvHqO/EkCfA==");
            if (null == mkHsmEncryptPubkeyBase64) {
                Common.hsmToolsLog.error("转加密数据失败 :{");
                return;
            }

            String content = "hello world";
            String contentHashBase64 = Hash.getSignSha256( content.getBytes( ) );
            // Signs the base64 SHA-256 digest string of the content, not the content bytes.
            byte[] signature = RSA2048.sign(contentHashBase64, "YOUR_DEVICE_RSA_PRIVATE_KEY_BASE64");
            String signatureBase64 = CommonUtils.encryptBASE64(signature);

            if(null == signatureBase64){
                Common.hsmToolsLog.error( "签名失败 !!" );
                return;
            }

            Common.hsmToolsLog.info("keyID = " + keyID );
            Common.hsmToolsLog.info("mkHsmEncryptPubkeyBase64 = " + mkHsmEncryptPubkeyBase64 );
            Common.hsmToolsLog.info("Common.ALGORITHM.RSA2048.getValue() = " +  Common.ALGORITHM.RSA2048.getValue() );
            Common.hsmToolsLog.info("signatureBase64 = " + signatureBase64 );
            Common.hsmToolsLog.info("contentHashBase64 = " + contentHashBase64);


            // verifyDevice gets the raw signature and raw content bytes, not the base64 forms or
            // the digest logged above.
            boolean verifyResult = ifaaHsmManager.verifyDevice(keyID,
                    mkHsmEncryptPubkeyBase64, Common.ALGORITHM.RSA2048.getValue(),
                    signature ,
                    content.getBytes( ) );

            if(verifyResult){
                Common.hsmToolsLog.info("验签测试 成功 (用设备公钥) :)");
            }else{
                Common.hsmToolsLog.info("验签测试 失败 (用设备公钥) :(");
            }

        } catch (CmdLineException e) {
            Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
            Common.hsmToolsLog.error(e.getMessage());
            e.printStackTrace();

            parser.printUsage(System.err);
        }
    }

    public void help() {
        System.out.println("测试项 ： 测试加密机解密再用 MK.HSM 加密设备公钥数据过程");
        System.out.println("如 : Java -jar HSM-Tools.jar VerifyDeviceCheck -t [ all ] -i initResult");
        System.out.println();

        CmdLineParser parser = new CmdLineParser(this);
        parser.printUsage(System.out);

        System.out.println();
        System.out.println("此命令的作用是测试加密机在解密公钥数据后再用 MK.HSM 加密后导出的数据是否正确，" +
                "并且再用导出的公钥数据进行验签是否正确，" +
                "执行此命令的前提是加密机已经正常初始化，命令信息解释如下：");
        System.out.println("   -t 必填，指定命令所支持的实现类型，此命令知错所有实现" +
                "\n   -i 必填，输入初始化生成的数据存储所在的文件路径");
    }


}
