/*
 * Checks that the server certificate derived from the init data matches the HSM's signing key. The
 * init JSON from -i becomes an IFAAServerCert whose Base64 data is unpacked into an RSA modulus
 * and exponent. The HSM then signs "hello world" with the -k key id, and the signature is verified
 * locally against the SHA-256 hash using the key rebuilt from the certificate. Any exception,
 * including a truncated certificate buffer, is caught, logged and followed by the usage text.
 */
package com.valmeza.ifaa.hsm.implement.args;

import com.valmeza.ifaa.hsm.IfaaHsmManager;
import com.valmeza.ifaa.hsm.implement.Common;
import com.valmeza.ifaa.hsm.implement.model.json.IFAAServerCert;
import com.valmeza.ifaa.hsm.utils.CommonUtils;
import com.valmeza.ifaa.hsm.utils.Hash;
import com.valmeza.ifaa.hsm.utils.MyFile;
import com.valmeza.ifaa.hsm.utils.RSA2048;

import java.nio.ByteBuffer;
import java.security.interfaces.RSAPublicKey;

import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * java -jar HSM-Tools.jar VerifyServerCertArgs  -t [ all ](all) -k keyid
 *
 * 此命令的作用是验证导出的服务器二级证书数据是否正确
 *
 */

public class VerifyServerCertArgs{

    @Option(name = "-t" , usage = "命令目标，可以是如下值: local    tp" , required = true )
    public Common.COMMAND_TARGET commandTarget = Common.COMMAND_TARGET.TP;

    /**
     * Kept as a string and handed unchanged to sign; the 1..63 range in the usage text is not
     * checked here, and because the option is required, the "1" initializer is replaced on any
     * successful parse.
     */
    @Option(name = "-k", usage = "传入的keyID , 一个 int 值, 要求 keyID>=1 && keyID < 64", required = true)
    public String keyID = "1";

    @Option(name = "-config", usage = "配置文件地址, String", required = false)
    public String configPath = null;

    @Option(name = "-i", usage = "传入初始化导出数据存放的文件路径, 用来获取 PK.HSM ", required = true)
    public String inputPath = null;

    public void doMain(String [] args ){

        // The hash depends only on the fixed content, so it is computed before parsing; this hash
        // is what gets verified, while the HSM signs the raw bytes.
        String content = "hello world";
        String contentHash = Hash.getSignSha256( content.getBytes( ) );

        CmdLineParser parser = new CmdLineParser(this);

        try{
            parser.parseArgument( args );

            // The file contents go through genIFAAServerCertInfos and then genIFAAServerCert, so
            // the certificate is derived from the init data.
            String initDataJson = new String( MyFile.get( inputPath ) );

            if (CommonUtils.isBlank(initDataJson)) {
                Common.hsmToolsLog.error("输入文件 \'" + inputPath + "\' 文件内容为空");
                return;
            }

            String ifaaServerCertInfos = IFAAServerCert.genIFAAServerCertInfos( initDataJson );

            IFAAServerCert ifaaServerCert = IFAAServerCert.genIFAAServerCert( ifaaServerCertInfos );

            IfaaHsmManager ifaaHsmManager = IfaaHsmManager.getInstance( commandTarget.getIndex( ) , configPath );

            String ifaaServerCertBase64 = ifaaServerCert.getData( ) ;
            byte ifaaServerCertBuff[] = CommonUtils.decryptBASE64( ifaaServerCertBase64 );

            // Fields are read in this order: 4-byte certificate count, 4-byte algorithm, 4-byte n
            // length, n bytes, 4-byte e length, e bytes. Each get advances the position, so the
            // reused tempBuff reads the next field each time. With nLen 256 and eLen 3, e's length
            // sits at offset 268 and e's bytes at 272; a shorter buffer throws
            // BufferUnderflowException, caught below.
            ByteBuffer byteBuffer = ByteBuffer.wrap( ifaaServerCertBuff );

            byte tempBuff[] = new byte[ 4 ];

            /* 解析 证书数量 */
            byteBuffer.get( tempBuff );
            int certCount = CommonUtils.byteArrayToInt( tempBuff );
            // Count and algorithm are only logged; neither is checked or used to choose how the
            // key is built.
            Common.hsmToolsLog.info("certCount is : " + certCount);

            /* 解析 证书算法 */
            byteBuffer.get( tempBuff );
            int algorithm = CommonUtils.byteArrayToInt( tempBuff );
            Common.hsmToolsLog.info( "服务器二级证书算法是 : " + algorithm );

            /* 解析 modulus.n 长度 */
            byteBuffer.get( tempBuff );
            int nLen = CommonUtils.byteArrayToInt( tempBuff );

            /* 解析 modulus.n */
            byte [] nBuff = new byte[ nLen ];
            byteBuffer.get( nBuff );

            Common.hsmToolsLog.info( "n 长度 : " + nLen );

            /* 解析 publicExponent.e 长度 */
            byteBuffer.get( tempBuff );
            int eLen = CommonUtils.byteArrayToInt( tempBuff );

            /* 解析 publicExponent.e */
            byte [] eBuff = new byte[ eLen ];
            byteBuffer.get( eBuff );

            Common.hsmToolsLog.info( "e 长度 : " + eLen );

            for( int i = 0 ; i < eBuff.length ; i++ ){
                Common.hsmToolsLog.debug( "eBuffer[" + i + "] = " + eBuff[ i ] );
            }


            // The modulus and exponent bytes become a public key whose X.509 encoding, in Base64,
            // is the form RSA2048.verify takes.
            RSAPublicKey rsaPublicKey = RSA2048.getPublicKey( nBuff , eBuff  );

            String rsaPublicKeyBase64 = CommonUtils.encryptBASE64( rsaPublicKey.getEncoded( ) );

            // The HSM signs the raw content with keyID; a passing check below shows that this key
            // pairs with the certificate's public key.
            byte []signature = ifaaHsmManager.sign( keyID , Common.ALGORITHM.RSA2048.getValue( ) , content.getBytes( )  );
            String signatureBase64 = CommonUtils.encryptBASE64( signature );

            if(null == signatureBase64){
                Common.hsmToolsLog.error( "签名失败 !!" );
                return;
            }

            boolean verifyResult = RSA2048.verify( signatureBase64 , contentHash , rsaPublicKeyBase64 );

            if( verifyResult ){
                Common.hsmToolsLog.info("校验成功 !!");
            }else{
                Common.hsmToolsLog.error("校验失败 !!");
            }

        }catch( Exception exception ){
            Common.hsmToolsLog.error( "验证服务器二级证书合法性测试异常 !!" );
            Common.hsmToolsLog.error( exception.getMessage( ) );
            exception.printStackTrace();

            parser.printUsage(System.err);
        }
    }

    /**
     * Prints the option list from a fresh parser plus explanatory text; nothing is parsed.
     */
    public void help( ){
        System.out.println( "测试项 ： 验证导出的服务器二级证书数据是否正确 " );
        System.out.println( "java -jar HSM-Tools.jar VerifyServerCertArgs -t [ all ] -k 1 " );
        System.out.println( );

        CmdLineParser parser = new CmdLineParser(this);

        parser.printUsage(System.out);

        System.out.println( );
        System.out.println( "此命令的作用是验证到处服务器二级证书格式是否正确，是否和加密机的私钥相匹配，执行此命令的前提是服务器二级证书已经正常导入，参数详细解释如下" );
        System.out.println( "   -k 必填，密钥组 ID，要求 keyID>=1 && keyID < 64 "+
                            "\n"+
                            "   -t 必填，指定命令所支持的实现类型，此命令仅支持所有的实现实现" +
                            "\n");
    }

}
