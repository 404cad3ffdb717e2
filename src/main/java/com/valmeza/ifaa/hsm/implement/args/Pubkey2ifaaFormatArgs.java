/*
 * Converts an RSA public key given on the command line into the IFAA key format and prints the
 * result as hex. The -format option picks how -pubkey is read: the hex modulus alone, a DER key in
 * hex, or a DER key in Base64. Each format goes to a different RSA2048 helper, and each result is
 * printed through HexUtil.encodeHexStr. help prints an example command, the option table and a
 * description of the three formats.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.utils.HexUtil;
import com.valmeza.ifaa.hsm.utils.RSA2048;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class Pubkey2ifaaFormatArgs {

    /**
     * Values for -format, matched by args4j from the option text; printing a constant, as doMain
     * does, shows its enum name such as HEX.
     */
    public enum PUBKEY_FORMAT {
        N("n", 1),
        HEX("hex", 2),
        B64("b64", 3);

        private PUBKEY_FORMAT(String name, int index){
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

    // RSA 公钥
    @Option(name = "-pubkey", usage = "RSA 公钥, hex编码的字符串 ", required = true)
    public String pubkey = null;

    // 公钥的格式
    @Option(name = "-format", usage = "RSA 公钥格式 ", required = true)
    public PUBKEY_FORMAT format = null;

    public void doMain(String[] args){

        CmdLineParser parser = new CmdLineParser(this);

        try{
            // 1. 解析参数
            parser.parseArgument(args);
            // Echoes the input before conversion, with format shown as its enum constant name.
            System.out.println("原始公钥 (format = " + format +"): " + pubkey );
            if ( format == PUBKEY_FORMAT.N) {
                // e 固定为 65537
                byte[] eBuffer = {0x01, 0x00, 0x01};
                // In this mode -pubkey holds only the modulus n as hex, and every two hex digits
                // become one byte: a 2048-bit modulus is 512 hex digits, or 256 bytes.
                byte[] nBuffer = HexUtil.decodeHex(pubkey.toCharArray());
                byte[] pubkeyBuff = RSA2048.getIfaaPubKey(nBuffer, eBuffer);
                System.out.println("ifaa pubkey is  : " + HexUtil.encodeHexStr(pubkeyBuff));
            }else if ( format == PUBKEY_FORMAT.HEX) {
                // For HEX and B64 the whole DER-encoded key goes to the helper as a string, and
                // the helper decodes it itself.
                byte[] pubkeyBuff = RSA2048.getIfaaPubKeyHex(pubkey);
                System.out.println("ifaa pubkey is  : " + HexUtil.encodeHexStr(pubkeyBuff));
            } else if ( format == PUBKEY_FORMAT.B64) {
                byte[] pubkeyBuff = RSA2048.getIfaaPubKeyB64(pubkey);
                System.out.println("ifaa pubkey is  : " + HexUtil.encodeHexStr(pubkeyBuff));
            } else {
                System.out.println("不支持公钥格式 : " + format);
            }
        } catch (CmdLineException e) {
            Common.hsmToolsLog.error("错误, 请检查命令参数输入是否完整/正确");
            Common.hsmToolsLog.error(e.getMessage());
            parser.printUsage(System.err);
        }
    }

    // 帮助说明
    public void help(){
        System.out.println("rsa公钥转换成ifaa特定格式 : ");
        System.out.println("用例如下 : java -jar HSM-tools.jar pubkey2ifaaFormat -pubkey pukey_data -format n");
        System.out.println();
        CmdLineParser parser = new CmdLineParser(this);
        parser.printUsage(System.out);
        System.out.println();

        // 命令作用说明
        System.out.println("该命令作用是把rsa的pem格式公钥转换成ifaa特定格式\n" +
                "命令参数详细说明如下 \uff1a\n" +
                "   -pubkey 必填，hex编码,pem格式公钥\n" +
                " -format 指定输入的公钥格式有如下选择:\n" +
                "n  裸公钥, n 的值, e 固定为 65537\n" +
                "hex DER格式公钥, Hex 编码字符串\n" +
                "b64 DER格式公钥, Base64 编码字符串\n");
    }
}
