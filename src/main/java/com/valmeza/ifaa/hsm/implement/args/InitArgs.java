/*
 * Parses the options of the init command and runs HSM initialization for one key group. doMain
 * fills the annotated fields through args4j, gets an IfaaHsmManager for the chosen target and
 * config file, and calls init with the key ID and mode. It then checks that the returned JSON is
 * not null and can be read into InitResult, and writes the raw JSON to the output file. help
 * prints an example command, the option table, the keys that initialization generates and the
 * layout of the exported JSON.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.model.json.InitResult;
import com.valmeza.ifaa.hsm.utils.MyFile;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class InitArgs {

    /**
     * args4j converts the -t text to a COMMAND_TARGET constant; its getIndex() value, not the
     * constant itself, is what getInstance receives.
     */
    @Option(name = "-t", usage = "命令目标，可以是如下值: local tp", required = true)
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.LOCAL;

    /**
     * Kept as text and handed to init as is.
     */
    @Option(name = "-k", usage = "传入的keyID , 一个 int 值, 要求 keyID >= 1 && keyID < 64", required = true)
    public String keyID = "1";

    // 初始化结果输出文件路径
    @Option(name = "-o", usage = "执行结果输出路径文件路径, String", required = true)
    public String outputPath = null;

    /**
     * Optional; when -config is absent, getInstance receives null.
     */
    @Option(name = "-config", usage="配置文件地址, String", required = false)
    public String configPath = null;

    /**
     * Passed as text to init; the help lists 0 for in-domain mode and 1 for mixed mode.
     */
    @Option(name = "-model",usage = "初始化模式 0 代表域内 1代表混合, String", required = true)
    public String model = null;

    public void doMain(String[] args){

        CmdLineParser parser = new CmdLineParser(this);

        // Any exception, whether from parsing or from the HSM calls, lands in the catch below,
        // which logs its message and prints the usage table to standard error.
        try{
            // 1. 解析参数
            parser.parseArgument(args);

            // 2. 初始化
            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance(commandTarget.getIndex(), configPath);
            String initReturnJson = ifaaHsmManager.init(keyID, model);
            Common.hsmToolsLog.debug("initReturnJson = " + initReturnJson);

            // 3. 验证初始化的结果是否正确
            if( null == initReturnJson){
                Common.hsmToolsLog.error("初始化失败, 返回值为 null");
                return;
            }

            // Deserialization here only checks that the JSON can be read; a null result stops
            // before anything is saved, so no file is written.
            InitResult initResult = InitResult.fromJson(initReturnJson);
            if( null == initResult ){
                Common.hsmToolsLog.error("反序列化初始化返回的数据失败 !!");
                return;
            }

            if (null != outputPath) {
                // Saves the JSON text exactly as init returned it, not re-serialized from
                // initResult; getBytes() uses the platform default charset.
                MyFile.save(outputPath, initReturnJson.getBytes());
            }else{
                Common.hsmToolsLog.error("错误 : outputPath == null, 数据无法保存" );
            }
        } catch (Exception e) {
            Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
            Common.hsmToolsLog.error(e.getMessage());
            parser.printUsage(System.err);
        }
    }

    /**
     * Prints help only; it builds its own CmdLineParser over this instance so the option table
     * reflects the annotations above.
     */
    public void help(){
        System.out.println("\n设备初始化, 初始化成功后,加密机应该处于 INITIALIZED 状态 : ");
        System.out.println("比如 : java -jar HSM-tools.jar init -k 1 -t " + " [ all ]" + " -o initResult" + " -model 0");
        System.out.println("");

        CmdLineParser parser = new CmdLineParser(this);
        parser.printUsage(System.out);
        System.out.println("");

        System.out.println("命令的作用是对加密机进行初始化，初始化的时候会产生如下密钥：" +
                "\n\tPK.HSM\tECC256\tHSM设备公钥，用来数据交换时加密数据用    " +
                "\n\tSK.HSM\tECC256\tHSM设备私钥，用来数据交换时解密数据用    secp256r1 ECC256 密钥对" +
                "\n\tMK.HSM\tAES256\tHSM加密主密钥，用来加密本地的数据    AES128/CBC/PKCS5Padding 密钥长度 128" +
                "\n\tPK.BANK\tRSA2048\t用来校验IFAA请求的银行二级公钥          RSA2048 密钥对" +
                "\n\tSK.BANK\tRSA2048\t用来签发IFAA请求的银行二级私钥"
        );
        System.out.println("");

        System.out.println("然后导出如下数据：" +
                "\n\tPK.HSM\tECC256\tHSM设备公钥，用来数据交换时加密数据用 " +
                "    公钥 BASE64 字符串" +
                "\n\tPK.BANK\tRSA2048\t用来校验IFAA请求的银行二级公钥 " +
                "          nLen->nData->eLen->eData 字节数组的BASE64 字符串");
        System.out.println("");

        System.out.println("导出数据的格式如下：");

        // Sample output shown to the user: keyHSM.pk is a Base64 public key and keyBank.pk follows
        // the nLen, nData, eLen, eData layout described just above.
        String json = "{\n" +
                "  \"code\":0,\n" +
                "  \"keyHSM\":{\n" +
                "      \"id\":1,\n" +
                "      \"pk\":\"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmMNLR67lrTvL70ZBvVNjclG3zuwRhncmunY+i7IRgb2ofGyD6PkomByLiWeB1p1jWMarKD0RpR1fVz+lSp8E+Q==\"\n" +
                "  },\n" +
                "  \"keyBank\":{\n" +
                "      \"id\":1,\n" +
                "      \"pk\":\"AAABAQCtiF7eVb/HrYOeEXw9q0lsf5v8bJpvDDdgoBIHhd83BmVbv6u/iyF+y5e4TfE4s8KvE7AnL0FtMD4zpcsmhOleoNEbTfY4IQrA7U6eSdhv1uZxZKDD64EKc5LqnZKB5LF2YtGTdzpgdGmzwsxFIyClZL3rsNk0WxSTbHQ2jkUFdUGMfiwLZLqmrQSn+ECk/CVPsUmNsOyMDoBuGsar8uAOsOa5ctYJHqo/6Hqt12WV6XwbuHomAhT2AHD+KxreVCbHSOIoN3yVHuz+dJPRqqrWxZBwrXFE3ECXIaPNffilseKLVhGsu9dolTxC4Siff9rKAsdCX1r2JIrR313fd6NvAAAAAwEAAQ==\"\n" +
                "  }\n" +
                "}";

        System.out.println(json);
        System.out.println();

        System.out.println("传入参数说明：");
        System.out.println("\t-k 必填，传入的是初始化秘钥组的id 号，后续可以通过此 ID 号来定位加密机密钥。要求 keyID >= 1 && keyID <64");
        System.out.println("\t-t 必填，指定加密机的类型，目前初始化只支持 local 还有 hsm_local 两种类型。");
        System.out.println("\t-o 可选，指定加密机初始化结果所存储的文件位置。");
        System.out.println("\t-model 必填，指定初始化模式： 0 域内模式，1 混合模式。");

    }
}
