/*
 * Runs a command-line check of the HSM device-key path. args4j fills the option fields, and the
 * file named by -i is read as init-result JSON whose HSM key id and pk feed a public-key buffer
 * that the manager re-encrypts under that same key id. "hello world" is then signed locally with
 * RSA2048, and the manager verifies that signature against the re-encrypted key. Each step logs
 * and returns early on failure.
 */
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

    /**
     * Because the option is required, args4j rejects a command line without -t, so a successful
     * parse always replaces the LOCAL initializer.
     */
    @Option(name = "-t", usage = "命令目标，可以是如下值: local    tp", required = true)
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.LOCAL;


    /**
     * Path of the JSON file whose contents must deserialize to InitResult; its key entry supplies
     * both the key id and the pk used below.
     */
    @Option(name = "-i", usage = "传入初始化产生的数据, 用来获取 PK.HSM ", required = true)
    public String inputPath = null;

    @Option(name = "-config", usage = "配置文件地址, String", required = false)
    public String configPath = null;

    /**
     * Parsing must come first because every later step reads the option fields; only
     * CmdLineException is caught here, so any other exception thrown while reading or processing
     * the file leaves this method.
     */
    public void doMain(String[] args) {
        CmdLineParser parser = new CmdLineParser(this);

        try {
            parser.parseArgument(args);

            // Decodes the file bytes with the platform default charset; an empty or blank file is
            // rejected before deserialization is tried.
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

            // The target index and the optional config path choose the manager getInstance
            // returns; configPath stays null when -config is absent.
            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);

            String keyID = initResult.getKeyHSM().getId();

            // The key's pk and the second literal go to getEncryptPubkey, and the resulting bytes
            // are Base64 encoded because reencryptDevicePubKey takes a Base64 string.
            byte[] encryptPubkeyBuff = IFAADeviceCert.getEncryptPubkey(initResult.getKeyHSM().getPk(),
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsN0hfrHKh+ZE/Sk/lCtZl/3ahEXCSwxW3g+R2WMYCt0OB+CMhgMdWgHfVR1XpR9ry4jw1g55dzbV18WES9Rt7o5hE7daqdmdpATUN13Bt3Kpr/YmWjPHPpaOaBcjXCzWOJmw4IbLZgiVRq0Obt21tEDzkOIGIxNFALIfWbp0bd2UlkAFHMFN/jBuWsJLTxN1QnYi4G09d/WwjewiP389udpIDLsVAQ/BwolP9vviwsDXmLNNDQ1/SSKaHp3AoPdp9NILFWh2vKkhr7U59MU+8fIrDqygoLOZG3BpQp9rxf2uo4np9w3HZRCf0fSBQSwpGv5sDXLN0957OuztrLQSgwIDAQAB");
            String encryptPubkeyBase64 = CommonUtils.encryptBASE64(encryptPubkeyBuff);

            // The same keyID fills both key-id slots, so the data is decrypted and re-encrypted
            // under one key group; a null return is the failure signal checked next.
            String mkHsmEncryptPubkeyBase64 = ifaaHsmManager.reencryptDevicePubKey(keyID, encryptPubkeyBase64, keyID,
                    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElw/T6Ao0Rd+sHo/OaHRFdRDLQGknVyzEL5GQidfuzkRvhxgno4DM3QRvuH935U2vombUyo2hJo4/fG2PKpQp1A==");
            if (null == mkHsmEncryptPubkeyBase64) {
                Common.hsmToolsLog.error("转加密数据失败 :{");
                return;
            }

            String content = "hello world";
            String contentHashBase64 = Hash.getSignSha256( content.getBytes( ) );
            // The signature is made over the Base64 hash string rather than the raw content, using
            // the literal passed as the key argument.
            byte[] signature = RSA2048.sign(contentHashBase64, "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCw3SF+scqH5kT9KT+UK1mX/dqERcJLDNevW2YQZgbF5J8F2GmPQh0lNw2NWHouF4rMjVFKHcf8SdJEvEMC3O4xveEMc7uk3C8aCIK7FnR1mlaf8qKgO5x+nf4hItKmAWD0reDjiltaAPBGeA5t7iC8QEYQ6bXbI4XHma6QysFk8URYMLBhxL1+CI0ztpbPX7FRqfKkvM683zVD9CO/pc222ebTivZUP6GXnK/1++EIfMfTq05TBC4EAzjekcLa43u64onZvCo4jANnkIi7cC7q9bqChAHsd2ufoKzRr7qW/w3kfrl8OfgmTH/I9BPAGXdm/svAsv1I4fv67N1ssBXEYjMFLRGJeaLZW3ClOIkSjRGXPTUK0msQqieHGTjc4LCXrRI4EnYKicvUA61YAvYZnUf68tRXCy7xBhxRounIfgRTgjeO/Lu0eI/JSWM36PzyEFCw9CS3ff76aeC/xAE0CUh18BsdSIH7EA2l7CLjb6xVAOFuzL+otG8HherGkZmR9INpVPMKWtCMXJj/AFYOCCkCQxrt1KBu3Q58WGWfw4MalPwOLAIbuHvUM9f+Lx5bLrhRYpi1ObtbYDpWt2NIn5hIA712MnQfpyM4qxmNeRytYDSHRK8BMvzpKE04eiHT/dBRubnISbboaTIi2GJOkrdR3y5xd28IhKqHSLp2WhRBOxIwp17OuVSSpMIjminI7GDPWnw+w7VYQVAEXmmiHvC4j3sqkgm3nn17NiX1zD2aUZos2+JkkUMEeP4s8eLdYsNJM9DdjXaedSZLv5jp2f+hGcXoOdaoT64I8jM8v+YzWyd3as0PPgwt2oj5mt5cFccV9iPp8v5/ya+GUeeYPhmKrfwpCaIx8YxiLMMSkRHF8iY17HrXRUjebg9xsUWyGzIM49/IBTI3ZqEjzdNjslfvsGf40dkHjk4GOM2JYz3mJEJzwhJgDy+z7WGQdPszohjOzjbQiMFVFw2e3D6lBS4q189cwCq6NXnUp4aLXeQhDwhQvaElbyLHzz1Lwcfxf+Gx4PBRX5mMU7IKVkTinxKQyEtlqrdWa3XjXEJipjjMFPb2+iQKk7Rkcwtok7M/KQKf9RYLuy/ZKkdlACMSp6czchJdW189ySq66TJ+nE95gRQ1dPE/qlm6hDvCxZFm2UnCaAlN+o2A0pQiotO+PIyHyTBgrbSRA4eMeGEBknonkmFjerGPHG06Ngf56s8meeqJQmEVCfjx0Vs8Fz5bikATqrnT+8hAsUQbt7Bm2SjmtERNhWIcQQhG0HTwDpVCw6vkLGpH07qRgSfQaNmwgF5bG8pKmSJTnCA10avEmYmW/1sudHlNkHV6lYn4J9OIYH+h9cgNCb7oZTC9nUzuqlVLmD4LkiD6Xm7n6LotuthghaAhTc4AeNBvkZlCPudYr2cQ8q2vdd90eHtz9jIzW5IasCqXlR7VzS66sCwDEQf+Ork8nvm/0gB0JjrV2XD2/A6H/RWM8gARcbgS59h4Hi5hZ0YXHB2vDl94/acO/QJExqsLTVtOoE29vvrDpS1G8hSMHPHjhGQxUPiUSJBeClB2O/E866aFwr==");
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


            // verifyDevice receives the raw signature bytes and the raw content bytes, together
            // with the re-encrypted key and the RSA2048 algorithm value; its boolean only selects
            // which message is logged.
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

            // Usage goes to stderr after the error message, so the user sees which options were
            // missing or malformed.
            parser.printUsage(System.err);
        }
    }

    /**
     * Builds its own parser on this instance only to print the option list; nothing is parsed or
     * run.
     */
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
