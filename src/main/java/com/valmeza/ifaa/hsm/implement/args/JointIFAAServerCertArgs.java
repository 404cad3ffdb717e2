/*
 * Builds the IFAA server second-level certificate from a public key and a signature given on the
 * command line, then prints it. doMain parses -pubkey, -sign and -format with args4j. Base64 input
 * is first converted to hex, so IFAAServerCert.genIFAAServerCert always receives hex strings. help
 * prints an example command, the option table and notes on each option.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.model.json.IFAAServerCert;
import com.valmeza.ifaa.hsm.utils.CommonUtils;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

// ifaa 服务器二级证书拼接
public class JointIFAAServerCertArgs {

    /**
     * Values for -format; args4j turns the option text into one of these constants, and help shows
     * the lowercase name strings as the accepted spellings.
     */
    private enum FORMAT{
        HEX("hex", 1),
        B64("b64", 2);

        private FORMAT(String name, int index){
            this.name = name;
            this.index = index;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setIndex(int index) {
            this.index = index;
        }
        public String getName() {
            return name;
        }
        public int getIndex() {
            return index;
        }

        private String name;
        private int index;
    }

    // ifaa 格式公钥
    @Option(name = "-pubkey", usage = "从加密机中导出的公钥 (ifaa特定的格式) ", required = true)
    public String pubkey = null;

    // 对公钥的签名
    @Option(name = "-sign", usage = "ifaa对公钥的签名", required = true)
    public String sign = null;

    // 格式
    @Option(name = "-format", usage = "数据编码格式,当前支持 hex, b64", required = true)
    public FORMAT format = null;

    public void doMain(String[] args){

        CmdLineParser parser = new CmdLineParser(this);

        try{
            // 1. 解析参数
            parser.parseArgument(args);

            String serverCert = null;
            if( format == FORMAT.HEX ){
                serverCert =  IFAAServerCert.genIFAAServerCert(pubkey, sign);
            }else if ( format == FORMAT.B64 ){
                // Both inputs are converted to hex, so given the same underlying bytes this branch
                // builds the same certificate as the HEX branch.
                String pubkeyHex = CommonUtils.b64ToHex(pubkey);
                String signHex = CommonUtils.b64ToHex(sign);
                serverCert =  IFAAServerCert.genIFAAServerCert(pubkeyHex, signHex);
            }else{
                System.out.println("不支持次格式的数据!!");
            }

            System.out.println("服务器二级证书 : " + serverCert );
        } catch (CmdLineException e) {
            Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
            Common.hsmToolsLog.error(e.getMessage());
            parser.printUsage(System.err);
        }
    }

    // 帮助说明
    public void help(){
        System.out.println("拼接服务器二级证书 : ");
        System.out.println("用例如下 : java -jar HSM-tools.jar jointServerCert -format hex -pubkey pukey_data -sign sign_data");
        System.out.println();
        CmdLineParser parser = new CmdLineParser(this);
        parser.printUsage(System.out);
        System.out.println();

        // 命令作用说明
        System.out.println("该命令作用是拼接服务器二级证书数据\n" +
                "命令参数详细说明如下 ：\n" +
                "   -pubkey 必填，ifaa 格式公钥, hex编码的字符串\n" +
                "   -sign 必填，对公钥的签名数据" +
                "   -format 必填，数据的编码格式, 当前支持 " + FORMAT.HEX.getName() +
                ", " + FORMAT.B64.getName()
        );
    }
}
