package kd.macc.faf.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * Keys and captions of business-voucher auxiliary items used as source fields.
 */
public class BizVoucherHelper {

    public static final String PREFIX = "dim_";

    public static String addPrefix(String flexfield) {
        return PREFIX + flexfield;
    }

    public static String addNamePrefix(String name) {
        return ResManager.loadKDString("辅助属性", "BizVoucherHelper_0", "macc-faf-business") + "." + name;
    }
}
