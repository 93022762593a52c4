/*
 * Stand-in: the ID maker service's API is another company service (not served by any registry).
 * Only what the stock service calls is here.
 */
package cn.com.talrevex.idmaker.service.api.enums;

public enum IDMakerTypeEnums {

    STOCK(1);

    private int type;

    IDMakerTypeEnums(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
