/*
 * Decodes a string by loading the class named in ens through reflection, instantiating it and
 * invoking its decode(String) method; any failure is logged and the input is returned unchanged.
 */
package nc.bs.mw.util;

import java.lang.reflect.Method;

import nc.bs.logging.Logger;

/**
 * 加密
 */
public class EcUtil {

    /**
     * 解密串
     */
    public static String decode(String tmp) {
        String ens = "nc.vo.framework.rsa.Encode";
        try {
            Class<?> enc = Class.forName(ens);
            Object en = enc.newInstance();
            Method decode = enc.getMethod("decode", String.class);
            String de = (String) decode.invoke(en, tmp);
            return de;
        } catch (Exception e) {
            Logger.error("decode error", e);
            return tmp;
        }
    }
}
